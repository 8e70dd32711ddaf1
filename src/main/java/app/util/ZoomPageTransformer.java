/*
 * Fades and shrinks ViewPager pages as they leave the center, down to 0.9 scale and 0.1 alpha;
 * pages more than one width away become invisible.
 */
package app.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public final class ZoomPageTransformer implements ViewPager.PageTransformer{

    @Override
    public void transformPage(View view, float position) {

        // The negated test also sends NaN to the invisible branch.
        if (position < -1 || !(position <= 1)) {
            view.setAlpha(0);
        } else {
            // Example: position 0.5 gives scale 0.9 and alpha 0.5.
            view.setScaleX(Math.max(0.9f, 1 - Math.abs(position)));
            view.setScaleY(Math.max(0.9f, 1 - Math.abs(position)));
            view.setAlpha(Math.max(0.1f, 1 - Math.abs(position)));
        }
    }
}
