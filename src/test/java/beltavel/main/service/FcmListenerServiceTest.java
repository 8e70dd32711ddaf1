/*
 * Drives FcmListenerService under Robolectric by feeding it data-only RemoteMessages built from
 * key/value pairs, then inspects three kinds of output: notifications in the NotificationManager,
 * local broadcasts caught by the receiver registered in setUp, and the activities, services,
 * toasts and shared preferences that Robolectric's shadows record. setUp resets the static chat
 * state and the service's static maps before every test, so each test starts from empty caches.
 * push drains the main looper after every message, so work the service posted there has run before
 * anything is asserted. The notification, msg and b64 helpers build the JSON args the service
 * parses, with name and text fields Base64-encoded.
 */
package beltavel.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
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
import org.robolectric.shadows.ShadowToast;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;

/** Plays the FCM server: hands onMessageReceived data messages as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {
    /**
     * Channel id the tests expect for message notifications that are neither muted nor silenced;
     * it is also read back through getNotificationChannel to check importance and vibration.
     */
    static final String HIGH = "high priority with vibration";
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Every local broadcast whose action is in the setUp filter, in arrival order. action(i) and
     * the size assertions index into it, so a test that needs fresh indices clears it first.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    FcmListenerService service;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so whatever the service hands to an AsyncTask
        // has finished when onMessageReceived returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The tests show the service reading these statics to decide whether a message belongs to
        // the chat on screen; resetting them keeps one test's open chat from leaking into the
        // next.
        ChatActivity.currentChatId = "";
        ChatActivity.isVisible = false;
        // These static maps outlive a single test in the same JVM; clearing them keeps earlier
        // messages out of the preview text and counts that a later test expects.
        FcmListenerService.mapFriendMsg.clear();
        FcmListenerService.mapFriendLenMsgs.clear();
        FcmListenerService.mapInfoDate.clear();
        // Only these actions are captured, so a broadcast with any other action never reaches the
        // list and is never counted by a size assertion.
        IntentFilter filter = new IntentFilter();
        for (String a : ("getNewMsg getIsWriting getIsRecording updateListContacts newInvAdded updateRemovedMsgs "
                + "getListPeople getListInvitations getListContacts getListMsgs getListComments getInfoAccount "
                + "getExtraInfoUser").split(" ")) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        }, filter);
        // Robolectric's controller runs onCreate before returning the instance, the same lifecycle
        // step the system performs before delivering a message.
        service = Robolectric.buildService(FcmListenerService.class).create().get();
    }

    /**
     * Uses getBytes() with the default charset; the ASCII strings used here give the same bytes in
     * any charset, so b64("Ana") always decodes back to Ana.
     */
    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key, and a repeated key keeps its last value.
     */
    void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        // Runs whatever the service posted to the main looper before the caller asserts; under
        // Robolectric's paused looper that work would otherwise still be queued.
        ShadowLooper.idleMainLooper();
    }

    void notification(String message, String args) {
        push("type", "notification", "message", message, "args", args);
    }

    /**
     * Builds the args of a "new message" push from friend 7 in chat c7. relationship is "contact"
     * or "friend", and date becomes info_date_str, the key that removed-message pushes refer to.
     * The first test expects type 1 to preview as the decoded text and type 4 as the msg_image
     * string. org.json's lenient parser accepts the single quotes.
     */
    static String msg(String relationship, int type, String text, String date) {
        return "{relationship_type:'" + relationship + "',id_chat:'c7',id_friend:7,usernameFriend:'ana',nameFriend:'"
                + b64("Ana") + "',pictureFriend:'',wasDisliked:false,wasLiked:true,type_message:" + type
                + ",text_msg:'" + b64(text) + "',info_date_str:'" + date + "'}";
    }

    /**
     * Reads only the first MessagingStyle message; the tests expect all shown messages joined by
     * newlines in that one entry, so this returns the whole preview.
     */
    static String text(Notification n) {
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
                .getMessages().get(0).getText().toString();
    }

    String action(int i) {
        return broadcasts.get(i).getAction();
    }

    /**
     * Recovers the Intent wrapped in the notification's PendingIntent, to check which screen a tap
     * opens and with which extras.
     */
    Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Two pushes for one chat. Both update a single notification keyed by id_friend 7. The preview
     * lists both messages in order and the sender name counts them. The last-message preference
     * holds the newer preview, and c7 joins the unread set.
     */
    @Test
    public void newMessagePostsReplyableNotificationPreviewAndBadge() {
        notification("new message", msg("contact", 1, "hi", "d1"));
        notification("new message", msg("contact", 4, "", "d2"));

        Notification n = shadowOf(nm).getNotification(7);
        assertEquals(HIGH, n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(HIGH).getImportance());
        assertEquals("hi\n" + app.getString(R.string.msg_image, "\uD83D\uDCF7"), text(n));
        assertEquals("2 new messages from Ana", NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(n).getUser().getName().toString());
        assertTrue(nm.getNotificationChannel(HIGH).shouldVibrate());
        // The first action carries a RemoteInput under key_chat_reply, so a reply can be typed
        // from the notification itself.
        assertEquals("key_chat_reply", n.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals(ChatActivity.class.getName(), opened(n).getComponent().getClassName());
        assertEquals("c7", opened(n).getStringExtra("idChat"));
        assertEquals(app.getString(R.string.msg_image, "\uD83D\uDCF7"),
                app.getSharedPreferences("PREFERENCE_LAST_MSG", Context.MODE_PRIVATE).getString("c7", null));
        assertTrue(prefs.getStringSet("countNotReadMsgs", null).contains("c7"));
        assertEquals("updateListContacts", action(1));
    }

    /**
     * While c7 is both current and visible, its message and the writing and recording signals go
     * out only as broadcasts, and nothing is posted or marked unread. The writing signal for c8
     * sends nothing, hence three broadcasts. Once isVisible is false, the same message posts
     * notification 7 even though c7 is still current.
     */
    @Test
    public void messageForOpenChatGoesLiveAndNotifiesOnlyWhenHidden() {
        ChatActivity.currentChatId = "c7";
        ChatActivity.isVisible = true;
        String args = msg("contact", 1, "hi", "d1");
        notification("new message", args);
        notification("is writing", "{id_chat:'c7'}");
        notification("is recording", "{id_chat:'c7'}");
        notification("is writing", "{id_chat:'c8'}");
        assertEquals(3, broadcasts.size());
        assertEquals("getNewMsg", action(0));
        assertEquals(args, broadcasts.get(0).getStringExtra("newMsg"));
        assertEquals("getIsWriting", action(1));
        assertEquals("getIsRecording", action(2));
        assertEquals(0, shadowOf(nm).size());
        assertNull(prefs.getStringSet("countNotReadMsgs", null));

        ChatActivity.isVisible = false;
        notification("new message", args);
        assertNotNull(shadowOf(nm).getNotification(7));
        assertTrue(prefs.getStringSet("countNotReadMsgs", null).contains("c7"));
    }

    @Test
    public void muteAndSilenceSettings() {
        // With these flags set, a contact's message, a comment and an accepted invitation post
        // nothing, yet the message still counts as unread. A friend's message and a new request
        // still post, but on the low-priority channel, each keyed by the sender's id.
        prefs.edit().putBoolean("noNotiContacts", true).putBoolean("silFriends", true)
                .putBoolean("pref_mute_not_invit", true).putBoolean("pref_dont_notify_comments", true)
                .putBoolean("pref_dont_notify_accepted_inv", true).commit();
        notification("new message", msg("contact", 1, "hi", "d1"));
        notification("new comment", "{pictureNot:'',nameNot:'',usernameNot:'bo'}");
        notification("accept invitation", "{urlPicture:'',id_friend:9,from:'',username:'bo',wasDisliked:false,idChat:'c9'}");
        assertEquals(0, shadowOf(nm).size());
        assertTrue(prefs.getStringSet("countNotReadMsgs", null).contains("c7"));

        notification("new message", msg("friend", 1, "hi", "d1"));
        notification("new request", "{pictureThumb:'',name:'" + b64("Bo") + "',idFriend:9}");
        assertEquals("low priority", shadowOf(nm).getNotification(7).getChannelId());
        assertEquals("low priority", shadowOf(nm).getNotification(9).getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("low priority").getImportance());
    }

    /**
     * The comment's notification is titled with usernameNot and opens the account's own profile at
     * position 1. The request is titled with the decoded name and opens another profile at
     * position 0. The accepted invitation is titled with the decoded from field and opens chat
     * c11.
     */
    @Test
    public void commentRequestAndAcceptedInvitationOpenTheirScreens() {
        notification("new comment", "{pictureNot:'',nameNot:'',usernameNot:'bo'}");
        Notification comment = shadowOf(nm).getNotification(4);
        assertEquals("bo", comment.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ProfileDetailActivity.class.getName(), opened(comment).getComponent().getClassName());
        assertTrue(opened(comment).getBooleanExtra("isAccountProfile", false));
        assertEquals(1, opened(comment).getIntExtra("mCurPosition", -1));

        notification("new request", "{pictureThumb:'',name:'" + b64("Bo") + "',idFriend:9}");
        Notification request = shadowOf(nm).getNotification(9);
        assertEquals("Bo", request.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, opened(request).getIntExtra("mCurPosition", -1));
        assertFalse(opened(request).getBooleanExtra("isAccountProfile", true));
        // Empty args are enough here because only the second newInvAdded broadcast is checked,
        // after the one from "new request".
        notification("removed request", "{}");
        assertEquals("newInvAdded", action(0));
        assertEquals("newInvAdded", action(1));

        notification("accept invitation", "{urlPicture:'',id_friend:11,from:'" + b64("Cy")
                + "',username:'cy',wasDisliked:false,idChat:'c11'}");
        Notification accepted = shadowOf(nm).getNotification(11);
        assertEquals("Cy", accepted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ChatActivity.class.getName(), opened(accepted).getComponent().getClassName());
        assertEquals("c11", opened(accepted).getStringExtra("idChat"));
        assertEquals("updateListContacts", action(2));
    }

    @Test
    public void removedMessagesRewriteNotificationAndPreview() {
        // Two messages dated d1 and d2. Removing d1 turns its preview line into the removedMsg
        // string and leaves the last-message preference at "bye". Removing d2 turns both lines
        // into that string and rewrites the preference to it.
        notification("new message", msg("contact", 1, "::quote::\n\nhi", "d1"));
        notification("new message", msg("contact", 1, "bye", "d2"));
        // Drops the broadcasts of the two new messages, so the indices below count only what the
        // removals send.
        broadcasts.clear();
        String removed = app.getString(R.string.removedMsg);
        SharedPreferences chats = app.getSharedPreferences("PREFERENCE_LAST_MSG", Context.MODE_PRIVATE);

        notification("removed messages", "{timestampMgs:'[\"d1\"]',idChat:'c7',idOwner:7}");
        assertEquals("updateRemovedMsgs", action(0));
        // timestampMgs arrives as a JSON array inside a string and is passed on unchanged in the
        // data extra.
        assertEquals("[\"d1\"]", broadcasts.get(0).getStringExtra("data"));
        assertEquals(removed + "\nbye", text(shadowOf(nm).getNotification(7)));
        assertEquals("bye", chats.getString("c7", null));

        notification("removed messages", "{timestampMgs:'[\"d2\"]',idChat:'c7',idOwner:7}");
        assertEquals(removed + "\n" + removed, text(shadowOf(nm).getNotification(7)));
        assertEquals(removed, chats.getString("c7", null));
        assertEquals("updateListContacts", action(2));
    }

    @Test
    public void votesAndAdminMessage() {
        // The vote deltas arrive as strings and are added to the stored counts: 3 + 2 = 5 likes
        // and 1 + (-1) = 0 dislikes.
        prefs.edit().putInt("likesUser", 3).putInt("dislikesUser", 1).commit();
        notification("update votes", "{like:'2',dislike:'-1'}");
        assertEquals(5, prefs.getInt("likesUser", 0));
        assertEquals(0, prefs.getInt("dislikesUser", 0));

        // The admin message is expected to post a notification whose body is the decoded msg text.
        notification("msg to admin", "{msg:'" + b64("cuenta eliminada") + "'}");
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Cuenta borrada", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cuenta eliminada", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void responsesTakeTheirRoutes() throws Exception {
        // Each list command should produce exactly one broadcast carrying the whole response
        // string, under "list" for getList actions and "info" for the other two. send_msg produces
        // none.
        String[][] lists = {{"get_members_by_page", "getListPeople"}, {"get_blocked_people", "getListPeople"},
                {"get_filtered_users", "getListPeople"}, {"get_invitations", "getListInvitations"},
                {"get_contacts", "getListContacts"}, {"get_messages_chat", "getListMsgs"},
                {"get_comments", "getListComments"}, {"get_info_account", "getInfoAccount"},
                {"getExtraInfoUser", "getExtraInfoUser"}, {"send_msg", null}};
        for (String[] route : lists) {
            broadcasts.clear();
            String response = "{command:'" + route[0] + "',list:[]}";
            push("type", "response", "response", response);
            // The command serves as the assertion message, so a failing route names itself.
            assertEquals(route[0], route[1] == null ? 0 : 1, broadcasts.size());
            if (route[1] != null) {
                assertEquals(route[1], action(0));
                String extra = route[1].startsWith("getList") ? "list" : "info";
                assertEquals(response, broadcasts.get(0).getStringExtra(extra));
            }
        }

        // Each screen command should start its activity with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when a Service context starts an activity.
        Object[][] screens = {{"register", EditProfileActivity.class}, {"check_login", PrincipalTabs.class},
                {"get_info_profile", ProfileDetailActivity.class}, {"device_repeated", AlertCreateAnotherAccount.class}};
        for (Object[] screen : screens) {
            push("type", "response", "response", "{command:'" + screen[0] + "',username:'ana'}");
            // getNextStartedActivity consumes the intent, so each loop step sees only the activity
            // its own push started.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            if (screen[0].equals("register")) assertTrue(started.getBooleanExtra("isFirstEdit", false));
            if (screen[0].equals("get_info_profile")) {
                assertEquals("ana", new JSONObject(started.getStringExtra("data")).getString("username"));
            }
        }
        // Checked only after all four responses, so it does not show which of them sets the flag.
        assertTrue(prefs.getBoolean("isLogged", false));
    }

    @Test
    public void errorsShowAlertsToastsAndBroadcasts() {
        // These three codes open the Alert activity with the string resource named in the second
        // column.
        String[][] alerts = {{"not_registered", "pass_user_incorr"}, {"username_repeated", "name_repeated"},
                {"banned", "banned"}};
        for (String[] a : alerts) {
            push("type", "error", "error", a[0]);
            Intent alert = shadowOf(app).getNextStartedActivity();
            assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
            // Looks up the expected text by resource name, which is why the table holds names
            // rather than R ids.
            int id = app.getResources().getIdentifier(a[1], "string", app.getPackageName());
            assertEquals(app.getString(id), alert.getStringExtra("message"));
        }
        // These three codes show toasts. not_longer_friends and error_banned_user are also
        // broadcast with the code in the "list" extra, the second one as getListPeople.
        // user_doesnt_exist broadcasts nothing, because the total stays at 2 below.
        push("type", "error", "error", "not_longer_friends");
        assertEquals(app.getString(R.string.notLongerFriends), ShadowToast.getTextOfLatestToast());
        push("type", "error", "error", "user_doesnt_exist");
        assertEquals(app.getString(R.string.userDoesntExist), ShadowToast.getTextOfLatestToast());
        push("type", "error", "error", "error_banned_user");
        assertEquals(app.getString(R.string.banned), ShadowToast.getTextOfLatestToast());
        assertEquals("not_longer_friends", broadcasts.get(0).getStringExtra("list"));
        assertEquals("getListPeople", action(1));
        assertEquals("error_banned_user", broadcasts.get(1).getStringExtra("list"));

        // What the code checks: no type, unknown codes, unreadable JSON, and missing args all do nothing.
        push("message", "new message");
        push("type", "error", "error", "teapot");
        push("type", "response", "response", "{command:'teapot'}");
        push("type", "response", "response", "not json");
        notification("new comment", "{}");
        notification("new message", "{id_chat:'c7'}");
        // Still only the two error broadcasts and the three toasts from above, so none of the six
        // pushes added anything.
        assertEquals(2, broadcasts.size());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(3, ShadowToast.shownToastCount());
    }

    /**
     * Before usernameUser is set, a new token is only stored. Once a username exists, the token is
     * also sent through SmackService as a refreshToken call whose JSON parameters carry the
     * username and the token.
     */
    @Test
    public void newTokenIsStoredAndSentOnceLoggedIn() throws Exception {
        service.onNewToken("t1");
        assertEquals("t1", prefs.getString("fcmToken", null));
        // A null here shows that no service was started while there was no stored username.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putString("usernameUser", "ana").commit();
        service.onNewToken("t2");
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SmackService.class.getName(), sent.getComponent().getClassName());
        assertEquals(".xmpp.send", sent.getAction());
        assertEquals("refreshToken", sent.getStringExtra("method"));
        JSONObject params = new JSONObject(sent.getStringExtra("parameters"));
        assertEquals("ana", params.getString("username"));
        assertEquals("t2", params.getString("refreshedToken"));
        assertEquals("t2", prefs.getString("fcmToken", null));
    }
}
