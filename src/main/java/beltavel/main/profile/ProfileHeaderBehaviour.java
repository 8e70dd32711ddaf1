/*
 * Coordinator behaviour that mirrors a dependency's visibility onto a TextView header and switches
 * the window's system UI to match; it casts the inflating context to Activity to reach the window,
 * so it needs an activity context.
 */
package beltavel.main.profile;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ProfileHeaderBehaviour extends CoordinatorLayout.Behavior<TextView> {
    Activity activity;
    public ProfileHeaderBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView child, View dependency) {

        // Status bar is hidden while the dependency is on screen
        if (dependency.isShown()) {
            child.setVisibility(View.VISIBLE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            child.setVisibility(View.GONE);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Returns false because only visibility changes, never the child's size or position.
        return false;
    }
}
