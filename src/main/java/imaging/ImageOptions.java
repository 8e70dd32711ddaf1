package imaging;

import android.content.res.Resources;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.BaseRequestOptions;

/**
 * Glide request options of the app; applyTransform() gives chat images the rounded corners of the
 * bubbles.
 */
public class ImageOptions extends BaseRequestOptions<ImageOptions> {

    private static final int CORNER_RADIUS_DP = 12;

    public ImageOptions applyTransform() {
        int radius = (int) (CORNER_RADIUS_DP * Resources.getSystem().getDisplayMetrics().density + 0.5f);
        return transform(new RoundedCorners(radius));
    }
}
