/*
 * Binds an image message: it aligns the bubble, image and time right or left by direction, loads
 * the picture with Glide, and on a click opens ChatMediaViewer. A message that is not deleted gets
 * rounded corners and a direction-specific background. A deleted one gets a generic bubble, a
 * hidden time and a fixed square image. url, urls and deleted are read again when the click runs,
 * so changes made after binding affect what the viewer opens.
 */
package app.chat.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.chat.Message;

/**
 * Image message content view
 * */
public class ImageMessageView extends Message{

    /** Rounded corners of a chat image, 12 dp, matching the bubble. */
    private static final RoundedCorners ROUNDED_CORNERS =
            new RoundedCorners((int) (12 * Resources.getSystem().getDisplayMetrics().density + 0.5f));

    /**
     * Either a local path or a remote reference; also sent to the viewer as the "url" extra.
     */
    public String url;
    /**
     * Sent to the viewer as the "array" extra.
     */
    public ArrayList<String> urls = new ArrayList<>();
    /**
     * When true, the image keeps its unsigned address, is shown square, and a click opens nothing.
     */
    public boolean deleted = false;

    public void bindImage(ImageView imageView, Activity activity, TextView timeView, LinearLayout bubble,
                          LinearLayout bubbleLayout, LinearLayout footerLayout){

        // The placeholder animation shows until Glide finishes loading.
        RequestOptions options = new RequestOptions().placeholder(R.drawable.progress_animation);

        if (outgoing){
            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();

            bubbleLayoutParams.gravity = Gravity.RIGHT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

            contentParams.gravity = Gravity.RIGHT;

            imageView.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.RIGHT;

            timeView.setLayoutParams(headerLayoutParams);

            LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            // Pixel margins; the outgoing footer sits 35 from the right, and incoming uses the
            // mirror image.
            footerParams.setMargins(16, 15, 35, 15);

            footerLayout.setLayoutParams(footerParams);

            if (!deleted){
                // Corners are 12 dp at the system density, e.g. 12 × 2.0 + 0.5 = 24.5, truncated
                // to 24 px.
                options = options.transform(ROUNDED_CORNERS);
                bubble.setBackgroundResource(AppUtils.getChatBackgroundRes(activity));
            }
        }else{
            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
            bubbleLayoutParams.gravity = Gravity.LEFT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

            contentParams.gravity = Gravity.LEFT;

            imageView.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.LEFT;

            timeView.setLayoutParams(headerLayoutParams);

            LinearLayout.LayoutParams footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            footerParams.setMargins(35, 15, 16, 15);

            footerLayout.setLayoutParams(footerParams);

            if (!deleted){
                options = options.transform(ROUNDED_CORNERS);

                // Night-mode values other than these two leave the background unchanged.
                switch (AppUtils.getThemeMode(activity)){
                    case Configuration.UI_MODE_NIGHT_NO:
                        bubble.setBackgroundResource(R.drawable.layer_list_chat_out);
                        break;
                    case Configuration.UI_MODE_NIGHT_YES:
                        bubble.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                        break;
                }
            }
        }

        // Runs after the direction branches so its background replaces any set earlier.
        if (deleted){
            bubble.setBackgroundResource(R.drawable.selector_item_bubble_chat);
            timeView.setVisibility(View.GONE);

            LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();

            // 180 dp converted with the activity's density, e.g. 540 px at density 3.0.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180,
                    activity.getResources().getDisplayMetrics());

            imgParams.width = size;
            imgParams.height = size;

            imageView.setLayoutParams(imgParams);
        }

        String mediaUrl = url;

        // Deleted images are loaded from url as it stands; the rest are signed unless the path
        // exists locally.
        if (!AppUtils.fileExists(mediaUrl) && !deleted){
            mediaUrl = AppUtils.buildSignedUrl(mediaUrl);
        }

        // Glide is given the activity only while AppUtils.isActivityAlive holds; otherwise the
        // image is not loaded, but layout and click handling are still set.
        if (AppUtils.isActivityAlive(activity)){
            Glide.with(activity).load(mediaUrl).apply(options).into(imageView);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // deleted is checked when the runnable runs, not when the listener is
                            // set.
                            if (!deleted){
                                Intent intent = new Intent(activity, ChatMediaViewer.class);
                                intent.putExtra("url", url);
                                intent.putExtra("array", urls);
                                activity.startActivity(intent);
                            }
                        }
                    };

                    // The runnable is handed to AppUtils.runWithPermission; the viewer opens only
                    // if that call runs it.
                    AppUtils.runWithPermission(activity, runnable,
                            false);
            }
        });

        // timestamp is inherited from Message.
        timeView.setText(timestamp);
    }
}
