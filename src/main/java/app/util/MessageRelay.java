/*
 * Passes each dispatched message straight to the listener given at construction; a null listener
 * makes dispatch throw NullPointerException.
 */
package app.util;

import android.content.Context;

public class MessageRelay {
    private MessageListener listener;

    public MessageRelay(MessageListener listener, Context context, String key) {
        this.listener = listener;
    }

    public void dispatch(String msg) {
        listener.onMessage(msg);
    }

    public interface MessageListener {
        void onMessage(String msg);
    }
}
