/*
 * Shows a removed message: the text says the user or the other party removed it, depending on
 * direction. The bubble background, gravity and row alignment follow the same right and left
 * scheme as the other views. One touch listener, shared by the text and the time, mirrors the
 * press state on the bubble and forwards a click to the message text, so tapping either one
 * behaves like tapping the message.
 */
package app.chat.views;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.Message;

/**
 * Deleted chat messages
 * */

public class RemovedMessageView extends Message {
    /**
     * bubbleLayout takes the background and gravity, row takes the parent alignment, and bubble is
     * used only for its pressed state.
     */
    public void bindRemoved(final ChatActivity activity, TextView timeView,
                            final EmojiTextView messageTextView, TextView mentionTextView,
                            LinearLayout contentLayout, final View bubble,
                            final LinearLayout bubbleLayout,
                            LinearLayout row, LinearLayout footerLayout){
        timeView.setText(timestamp);

        LinearLayout.LayoutParams footerParams;

        if (outgoing){
            // Outgoing rows use the youRemovedMsg string; incoming rows use removedMsg.
            messageTextView.setText(activity.getString(R.string.youRemovedMsg));
            bubbleLayout.setBackgroundResource(AppUtils.getChatBackgroundRes(activity));

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubbleLayout.getLayoutParams();

            bubbleLayoutParams.gravity = Gravity.RIGHT;

            bubbleLayout.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    row.getLayoutParams();

            // A value of 0 removes ALIGN_PARENT_LEFT so the row never carries both parent rules.
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            row.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();

            contentParams.gravity = Gravity.RIGHT;

            messageTextView.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.RIGHT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            // Pixel margins: 20 left and 40 right for outgoing; incoming swaps them.
            footerParams.setMargins(20, 10, 40, 10);
        }else{
            messageTextView.setText(activity.getString(R.string.removedMsg));

            // Night-mode values other than these two leave the background unchanged.
            switch (AppUtils.getThemeMode(activity)){
                case Configuration.UI_MODE_NIGHT_NO:
                    bubbleLayout.setBackgroundResource(R.drawable.layer_list_chat_out);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    bubbleLayout.setBackgroundResource(R.drawable.layer_list_chat_out_dark_theme);
                    break;
            }

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubbleLayout.getLayoutParams();
            bubbleLayoutParams.gravity = Gravity.LEFT;

            bubbleLayout.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    row.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            row.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();

            contentParams.gravity = Gravity.LEFT;

            messageTextView.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.LEFT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            footerParams.setMargins(40, 10, 20, 10);
        }

        footerLayout.setLayoutParams(footerParams);

        // A single listener instance serves both the text and the time.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Press starts on DOWN and ends on UP or CANCEL; other actions, such as MOVE,
                // leave the bubble's state as it is.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    bubble.setPressed(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    bubble.setPressed(false);
                }
                // performClick is called for every event that reaches this listener, not only on
                // release.
                messageTextView.performClick();
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still receives it.
                return false;
            }
        };

        messageTextView.setOnTouchListener(touchListener);

        // The time gets the same listener, so touching it presses the bubble too.
        timeView.setOnTouchListener(touchListener);
    }
}
