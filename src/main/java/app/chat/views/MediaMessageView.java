/*
 * Binds a media message: it sets the bubble background by direction and theme, aligns the bubble
 * and time right or left, and mirrors the footer margins. The content container receives only a
 * click listener, which passes mediaUrl and mediaUrls to ChatMediaViewer through
 * AppUtils.runWithPermission. Both fields are read when the click runs, so they must be set before
 * the user taps, not necessarily before binding.
 */
package app.chat.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.chat.Message;

/**
 * Media message content view
 * */
public class MediaMessageView extends Message{

    /**
     * Sent to the viewer as the "url" extra.
     */
    public String mediaUrl;
    /**
     * Sent to the viewer as the "array" extra.
     */
    public ArrayList<String> mediaUrls = new ArrayList<>();

    public void bindMedia(FrameLayout container, final Activity activity,
                          TextView timeView, LinearLayout bubble, LinearLayout bubbleLayout,
                          LinearLayout footerLayout){

        // Assigned in both branches and applied once after them.
        LinearLayout.LayoutParams footerParams;

        if (outgoing){
            bubble.setBackgroundResource(AppUtils.getChatBackgroundRes(activity));

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();

            bubbleLayoutParams.gravity = Gravity.RIGHT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            // A value of 0 removes ALIGN_PARENT_LEFT so only the right-side rule applies.
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.RIGHT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            // Pixel margins: 6 left and 23 right for outgoing; incoming swaps them to 23 and 6.
            footerParams.setMargins(6, 5, 23, 5);
        }else{
            // Only the two night-mode values set a background; any other value keeps the current
            // one.
            switch (AppUtils.getThemeMode(activity)){
                case Configuration.UI_MODE_NIGHT_NO:
                    bubble.setBackgroundResource(R.drawable.layer_list_chat_out);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    bubble.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                    break;
            }

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubble.getLayoutParams();
            bubbleLayoutParams.gravity = Gravity.LEFT;

            bubble.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    bubbleLayout.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            // Clears the right rule before adding the left one, for the same reason as the
            // outgoing branch.
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            bubbleLayout.setLayoutParams(rowParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.LEFT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            footerParams.setMargins(23, 5, 6, 5);
        }

        footerLayout.setLayoutParams(footerParams);

        // The viewer opens only if AppUtils.runWithPermission runs the runnable.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, ChatMediaViewer.class);
                        intent.putExtra("url", mediaUrl);
                        intent.putExtra("array", mediaUrls);
                        activity.startActivity(intent);
                    }
                };

                AppUtils.runWithPermission(activity,
                        runnable,
                        false);
            }
        });

        // timestamp is inherited from Message.
        timeView.setText(timestamp);
    }
}
