package beltavel.main.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import api.ServiceLauncher;
import app.util.AppUtils;
import beltavel.main.service.FcmListenerService;

/**
 * Handles the "reply" and "mark" actions of a chat message notification (built in
 * FcmListenerService); extras idFriend (int), type and idChat, the reply text under "key_chat_reply".
 */
public class NotifiActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int idFriend = intent.getIntExtra("idFriend", -1);
        String idChat = intent.getStringExtra("idChat");

        if ("reply".equals(intent.getStringExtra("type"))) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = results != null ? results.getCharSequence("key_chat_reply") : null;
            if (text != null && text.length() > 0) {
                // A text message, in the same form the pushes carry one (type 1, base64 text).
                Map<String, Object> params = new HashMap<>();
                params.put("idChat", idChat);
                params.put("username", PreferenceManager.getDefaultSharedPreferences(context).getString("usernameUser", ""));
                params.put("idFriend", String.valueOf(idFriend));
                params.put("type_message", 1);
                params.put("text_msg", AppUtils.encodeBase64(text.toString()));
                ServiceLauncher.sendRpc(context, params, "send_msg");
            }
        }

        // Replying reads the chat as well: both actions drop the friend's notification, its pending
        // texts (so the next message starts a fresh one) and the chat's unread mark.
        NotificationManagerCompat.from(context).cancel(idFriend);
        for (Map<Integer, ?> map : Arrays.asList(FcmListenerService.mapFriendMsg, FcmListenerService.mapFriendLenMsgs,
                FcmListenerService.mapInfoDate, FcmListenerService.mapStyle, FcmListenerService.mapBuilders)) {
            if (map != null) {
                map.remove(idFriend);
            }
        }
        AppUtils.updateUnreadBadge(context, idChat, true);
    }
}
