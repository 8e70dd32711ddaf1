/*
 * Binds a text message. A leading block of the form ::text::, followed by two line breaks, is
 * moved into mentionTextView and removed from the shown text. Messages with fewer than three
 * characters, all of them emojis, get larger emoji. The bubble, row and footer are laid out by
 * direction, and the content width is chosen by comparing the lengths of the time text and the
 * mention text. Words that start with @ are highlighted and open a profile when tapped. message
 * must be set, through the field or setMessage, before bindText runs, because every step reads it.
 */
package app.chat.views;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vanniktech.emoji.EmojiTextView;
import com.vanniktech.emoji.EmojiUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.AppUtils;
import app.util.LinkHighlighter;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.chat.Message;

/**
 * Text message content view
 * */
public class TextMessageView extends Message {

    /**
     * Raw text, which may start with the mention block.
     */
    public String message;

    public void bindText(final ChatActivity activity, TextView timeView,
                         final EmojiTextView messageTextView, TextView mentionTextView,
                         LinearLayout contentLayout, final View bubble, final LinearLayout bubbleLayout,
                         LinearLayout row, LinearLayout footerLayout){

        //Get mention of message
        Matcher matcher = Pattern.compile("^::(.+(?:\\n*.)*)::\\n\\n").matcher(message);
        // Example: "::Hi there::\n\nOk" sets the mention to "Hi there" and, further down, the
        // shown text to "Ok"; the inner (?:\n*.)* lets the mention span several lines.
        if (matcher.find()){
            mentionTextView.setText(matcher.group(1));
            mentionTextView.setVisibility(View.VISIBLE);
        }else{
            // The mention is cleared as well as hidden, because the width checks below read the
            // length of its text.
            mentionTextView.setText("");
            mentionTextView.setVisibility(View.GONE);
        }

        // One or two emojis and nothing else give 33 dp; anything else gives 26 dp. For example,
        // 33 × 2.0 + 0.5 = 66.5 becomes 66 px at density 2.0.
        int size = EmojiUtils.emojisCount(message) < 3 && EmojiUtils.isOnlyEmojis(message) ? 33 : 26;

        //Set emoji size
        messageTextView.setEmojiSize((int) (size * activity.getResources().getDisplayMetrics().density + 0.5f));
        //Remove mention text from view
        messageTextView.setText(message.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", ""));
        // Must be set before the width checks below, which read the time's text length.
        timeView.setText(timestamp);

        LinearLayout.LayoutParams footerParams;

        if (outgoing){
            bubbleLayout.setBackgroundResource(AppUtils.getChatBackgroundRes(activity));

            LinearLayout.LayoutParams bubbleLayoutParams = (LinearLayout.LayoutParams) bubbleLayout.getLayoutParams();

            bubbleLayoutParams.gravity = Gravity.RIGHT;

            bubbleLayout.setLayoutParams(bubbleLayoutParams);

            RelativeLayout.LayoutParams rowParams = (RelativeLayout.LayoutParams)
                    row.getLayoutParams();

            rowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            rowParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            row.setLayoutParams(rowParams);

            LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();

            contentParams.gravity = Gravity.RIGHT;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();

            // Outgoing allows three characters of slack. Time "12:45" (5) with no mention (0)
            // gives 5 > 3, so MATCH_PARENT; with a 4-character mention, 5 > 7 fails, so
            // WRAP_CONTENT.
            if (timeView.getText().length() > (mentionTextView.getText().length()+3)){
                //Time text longer than the mention: occupy full width available
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }else{
                //Otherwise wrap content
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            contentLayout.setLayoutParams(layoutParams);

            messageTextView.setLayoutParams(contentParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.RIGHT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            // Pixel margins: 20 left and 40 right for outgoing; incoming swaps them.
            footerParams.setMargins(20, 10, 40, 10);
        }else{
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

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();

            // Incoming has no slack: a 5-character time beside a 4-character mention gives
            // MATCH_PARENT.
            if (timeView.getText().length() > mentionTextView.getText().length()){
                //Time text longer than the mention: occupy full width available
                layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
            }else{
                //Otherwise wrap content
                layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }

            contentLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) timeView.getLayoutParams();
            headerLayoutParams.gravity = Gravity.LEFT;

            timeView.setLayoutParams(headerLayoutParams);

            footerParams = (LinearLayout.LayoutParams) footerLayout.getLayoutParams();

            footerParams.setMargins(40, 10, 20, 10);
        }

        footerLayout.setLayoutParams(footerParams);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Falls back to an empty string when no username has been stored; it is passed on to
        // AppUtils.requestProfile.
        final String username = prefs.getString("usernameUser", "");

        //Pattern to match username in Message
        Pattern pattern = Pattern.compile("(?:^|\\s+)@(\\S+)");

        //Creates a LinkHighlighter with a link click listener
        LinkHighlighter linkHighlighter =
                new LinkHighlighter().addLink(pattern,
                        ContextCompat.getColor(activity, R.color.linkColorChat), new LinkHighlighter.LinkListener() {
            // The pattern can include leading whitespace before the @. If the link text is the
            // whole match, such as " @user1", trim gives "@user1" and substring(1) gives "user1".
            @Override
            public void onLinkClick(String link) {
                //On click listener, open user profile
                AppUtils.requestProfile(link.trim().
                                substring(1), username,
                        activity);
            }
        });

        //Applies link highlighter to message text
        linkHighlighter.applyTo(messageTextView);

        //OnTouch listener for message text, mirrors the touch state on the bubble
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // DOWN presses the bubble, UP or CANCEL releases it, and other actions leave it
                // unchanged.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    bubble.setPressed(true);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || 
                        motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    bubble.setPressed(false);
                }
                //Forwards the touch as a click on the message
                messageTextView.performClick();
                // Returning false lets the TextView's own touch handling run after this listener.
                return false;
            }
        };

        messageTextView.setOnTouchListener(touchListener);

        // Shares the message's listener, so touching the time presses the bubble and clicks the
        // message.
        timeView.setOnTouchListener(touchListener);
    }

    /**
     * Must be called, or the field set, before bindText.
     */
    public void setMessage(String message) {
        this.message = message;
    }
}
