/*
 * Posts a chat message notification by feeding a push payload to FcmListenerService, then
 * exercises its two actions through NotifiActionReceiver and compares them with opening the chat
 * itself. Before each test, pushMessage makes paused AsyncTasks run inline, stores the signed-in
 * username and delivers the push. It then idles the main looper so the notification with id 7, the
 * same number as id_friend in the payload, is posted and its actions are captured. Every path must
 * end in the state checked by assertReadAndCleared: no notifications, an empty unread set and no
 * cached message for friend 7.
 */
package beltavel.main.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.RemoteInput;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import beltavel.main.chat.ChatActivity;
import beltavel.main.service.FcmListenerService;

/** The reply and mark-as-read actions of a message notification posted from a push. */
@RunWith(RobolectricTestRunner.class)
public class NotifiActionReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Filled by pushMessage; index 0 is tapped as the reply action and index 1 as mark-as-read.
     */
    Notification.Action[] actions;

    @Before
    public void pushMessage() {
        // Makes AsyncTask work run on the calling thread, so push handling has finished before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reply test expects this name to come back as the sender's username.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", "me").commit();
        Map<String, String> data = new HashMap<>();
        data.put("type", "notification");
        data.put("message", "new message");
        data.put("args", "{relationship_type:'contact',id_chat:'c7',id_friend:7,usernameFriend:'ana',nameFriend:'',"
                + "pictureFriend:'',wasDisliked:false,wasLiked:false,type_message:1,text_msg:'aGk=',info_date_str:'d1'}");
        Robolectric.buildService(FcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        ShadowLooper.idleMainLooper();
        actions = shadowOf(nm).getNotification(7).actions;
    }

    void tap(Notification.Action action, Bundle reply) {
        // The saved intent is copied, so adding reply results does not change the intent held by
        // the PendingIntent's shadow.
        Intent intent = new Intent(shadowOf(action.actionIntent).getSavedIntent());
        // The reply text is stored under key_chat_reply; a null bundle models mark-as-read, which
        // carries no text.
        if (reply != null) RemoteInput.addResultsToIntent(new RemoteInput[]{
                new RemoteInput.Builder("key_chat_reply").build()}, intent, reply);
        // The receiver is called directly rather than through a broadcast, so its effects can be
        // checked without idling a looper.
        new NotifiActionReceiver().onReceive(app, intent);
    }

    void assertReadAndCleared() {
        assertEquals(0, shadowOf(nm).size());
        // With a null default, isEmpty would throw if the key had never been written, so the set
        // must exist and be empty.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("countNotReadMsgs", null).isEmpty());
        assertNull(FcmListenerService.mapFriendMsg.get(7));
    }

    @Test
    public void replySendsMessageAndReadsChat() throws Exception {
        Bundle reply = new Bundle();
        reply.putCharSequence("key_chat_reply", "ok then");
        tap(actions[0], reply);

        // getNextStartedService consumes the intent, so each test sees only what its own tap
        // started.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(".xmpp.send", sent.getAction());
        assertEquals("send_msg", sent.getStringExtra("method"));
        JSONObject params = new JSONObject(sent.getStringExtra("parameters"));
        assertEquals("c7", params.getString("idChat"));
        assertEquals("me", params.getString("username"));
        // The friend id is sent as the string 7 even though the payload held it as a number.
        assertEquals("7", params.getString("idFriend"));
        assertEquals(1, params.getInt("type_message"));
        // The outgoing text is Base64; the MIME decoder tolerates line breaks inside the encoded
        // text.
        assertEquals("ok then", new String(Base64.getMimeDecoder().decode(params.getString("text_msg"))));
        assertReadAndCleared();
    }

    @Test
    public void markAsReadSendsNothing() {
        tap(actions[1], null);
        // Mark-as-read clears the same state as a reply but starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertReadAndCleared();
    }

    @Test
    public void openingTheChatReadsItToo() {
        // Taking the chat screen through its whole lifecycle, up to destroy, must leave the same
        // cleared state as the two actions.
        Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("id_friend", 7)
                .putExtra("idChat", "c7").putExtra("usernameFriend", "ana")).setup().pause().stop().destroy();
        assertReadAndCleared();
    }
}
