/*
 * Sends a Bundle upstream through Firebase Cloud Messaging, turning each value into a string data
 * entry, with a unique message id and a time to live of zero; any exception drops the message
 * without notice.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.util.AppUtils;

public class PushForwarder {


    public static void forward(Bundle data, Context context) {
        try {
            FirebaseMessaging fm = FirebaseMessaging.getInstance();
            RemoteMessage.Builder builder = new RemoteMessage.Builder("YOUR_SENDER_ID@gcm.googleapis.com");
            for (String key : data.keySet()) {
                builder.addData(key, data.get(key).toString());
            }
            builder.setTtl(0);
            builder.setMessageId(AppUtils.createUniqueId(context));
            fm.send(builder.build());
        } catch (Exception ignored) {
        }
    }
}
