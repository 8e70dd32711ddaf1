/*
 * Tests ChatActivity end to end against the app's server helper. contacts() registers two users by
 * RPC, makes them contacts and stores me as the logged-in user; open(rows) then builds the screen
 * on their chat and waits until the adapter has loaded that many message rows. RPCs go through
 * ServiceLauncher and the replies come back as local broadcasts, which contactsOf and messagesOf
 * wait for. Every built screen is kept in screens so teardown can destroy the ones still alive
 * before the server stops. Some tests open chat "1", which no server answers, to check local
 * behaviour, and some swap in shadows for the media player and the recorder.
 */
package beltavel.main.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import api.AppServer;
import api.ServiceLauncher;
import app.chat.views.MediaMessageView;
import app.util.AppUtils;
import aws.AwsStandIn;
import beltavel.main.R;
import beltavel.main.service.FcmListenerService;

/** The chat screen against the server stand-in: paging, sending, votes, removal, live events. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by contacts(): me is the viewer, idChat the shared chat and friend the other user.
     */
    private String me, friend, idChat;
    /**
     * The friend's person2__id, passed to the screen as id_friend.
     */
    private int idFriend;

    /**
     * Every screen a test builds, so teardown reaches all of them.
     */
    private final List<ActivityController<ChatActivity>> screens = new ArrayList<>();

    @After
    public void stopService() throws Exception {
        for (ActivityController<ChatActivity> screen : screens) {
            close(screen);
        }
        AppServer.stop();
    }

    /** Leaves the screen, so its receivers take no part in later replies. */
    private void close(ActivityController<ChatActivity> screen) {
        // Tests may close a screen themselves before querying the server, so a screen that is
        // already destroyed is skipped.
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
    }

    private void rpc(String command, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key, value; an odd count throws at keyValues[i + 1], and a key that
        // isn't a String throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        ServiceLauncher.sendRpc(app, params, command);
    }

    private String register() {
        // The email and idAndroid are both derived from the new username.
        String user = AppServer.newUsername();
        rpc("register", "username", user, "passw", "secret1", "email", user + "@example.com",
                "versionCode", 1, "idAndroid", user);
        return user;
    }

    /** Two fresh users who are contacts; the chat is seen from me. */
    private void contacts() throws Exception {
        me = register();
        friend = register();
        rpc("sendRequest", "from_username", friend, "to_username", me);
        rpc("update_list_requests", "from_username", me, "to_username", friend, "accepted", true);
        // The friend is my only contact, so row 0 holds our chat and the friend's id.
        JSONObject row = contactsOf(me).getJSONArray("data").getJSONObject(0);
        idChat = row.getString("friend_chat");
        idFriend = row.getInt("person2__id");
        // commit writes the username at once, before any screen opens, so the chat is seen from
        // me.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", me).commit();
    }

    private JSONObject contactsOf(String user) throws Exception {
        // Page 1 ordered by unread messages; the reply arrives as the getListContacts broadcast.
        rpc("getContacts", "username", user, "orderBy", "by_unread_msgs", "typeList", "contact", "page", 1);
        return new JSONObject(AppServer.awaitBroadcast("getListContacts").getStringExtra("list"));
    }

    private JSONArray messagesOf(String user) throws Exception {
        // Reads page 1 of the chat as the given user, with an empty idFriend.
        rpc("get_messages_chat", "idChat", idChat, "username", user, "idFriend", "", "page", 1);
        return new JSONObject(AppServer.awaitBroadcast("getListMsgs").getStringExtra("list")).getJSONArray("data");
    }

    /**
     * The type codes used here are 1 for base64 text, 2 video, 3 voice and 4 image; key becomes
     * info_date_str, which later removals refer to.
     */
    private void friendSends(int type, String content, String key) {
        rpc("send_msg", "idChat", idChat, "username", friend, "type_message", type, "text_msg", content,
                "info_date_str", key);
    }

    /** The friend sends a voice message, which takes preparationDelay ms to prepare; returns the players made from now. */
    private List<ShadowMediaPlayer> friendSendsVoice(int preparationDelay) {
        String audio = "files/" + friend + "/a.3gp";
        // Registers duration and preparation delay for the signed URL the player will open; this
        // must come before the player is created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(AppUtils.buildSignedUrl(audio))),
                new ShadowMediaPlayer.MediaInfo(1000, preparationDelay));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every shadow player created from now on; the tests take the last one as the
        // voice message's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        friendSends(3, audio, "2024-01-01 10:00:00.0000001");
        return players;
    }

    private Intent chatIntent(String chat) {
        return new Intent(app, ChatActivity.class).putExtra("id_friend", idFriend).putExtra("usernameFriend", friend)
                .putExtra("picture", "").putExtra("nameFriend", "").putExtra("idChat", chat);
    }

    private ActivityController<ChatActivity> open(int rows) {
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent(idChat)).setup();
        screens.add(screen);
        // pageSize above 0 shows a page has loaded; the item count is rows + 1 because adapter
        // position 0 holds no message.
        AppServer.await(() -> adapter(screen.get()).pageSize > 0 && adapter(screen.get()).getItemCount() == rows + 1);
        return screen;
    }

    /** The chat of chat id "1", whose requests no server answers. */
    private ChatActivity openWithoutServer() {
        // No server answers chat "1", so only local changes show in this screen.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent("1")).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Presses the record button, then lets it go. */
    private static void holdToRecord(ChatActivity chat) {
        View record = chat.findViewById(R.id.btnRecord);
        // Down and up go to the record button straight after each other, with no looper time
        // between them.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private MessageAdapter adapter(ChatActivity chat) {
        return (MessageAdapter) chat.recyclerView.getAdapter();
    }

    private List<Integer> rowTypes(ChatActivity chat) {
        List<Integer> types = new ArrayList<>();
        // Starts at 1 to skip position 0, which holds no message.
        for (int i = 1; i < adapter(chat).getItemCount(); i++) {
            types.add(adapter(chat).getItemViewType(i));
        }
        return types;
    }

    private void touch(ChatActivity chat, int position, boolean longPress) {
        RecyclerView list = chat.recyclerView;
        // The row must be laid out; otherwise findViewHolderForAdapterPosition returns null and
        // this throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A long press idles past the long-press timeout plus 100 ms; a tap holds for only 10 ms.
        ShadowLooper.idleMainLooper(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 10, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private MenuItem menuItem(ChatActivity chat, int id) {
        return ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void openedChatPagesInEveryKindOfMessage() throws Exception {
        contacts();
        // Five messages from the friend, their keys rising by one in the last digit.
        friendSends(1, AppUtils.encodeBase64("hello"), "2024-01-01 10:00:00.0000001");
        friendSends(4, "files/" + friend + "/1.jpg", "2024-01-01 10:00:00.0000002");
        friendSends(2, "files/" + friend + "/2.mp4", "2024-01-01 10:00:00.0000003");
        friendSends(3, "files/" + friend + "/3.3gp", "2024-01-01 10:00:00.0000004");
        friendSends(1, AppUtils.encodeBase64("oops"), "2024-01-01 10:00:00.0000005");
        // The friend removes the fifth message; timestampMgs is a JSON array of the keys to
        // remove.
        rpc("remove_messages", "idChat", idChat, "username", friend, "timestampMgs", "[\"2024-01-01 10:00:00.0000005\"]");

        // The voice message's player needs media info for its URL, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(AppUtils.buildSignedUrl("files/" + friend + "/3.3gp"))),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<ChatActivity> screen = open(5);
        ChatActivity chat = screen.get();

        // View types follow the kind of message: text 1, image 4, video 2, voice 3, and 6 for the
        // removed one.
        assertEquals(List.of(1, 4, 2, 3, 6), rowTypes(chat));
        // The static currentChatId names the chat being shown.
        assertEquals(idChat, ChatActivity.currentChatId);
        assertEquals(friend, chat.getSupportActionBar().getTitle());
        // Messages from the friend are not outgoing.
        assertFalse(adapter(chat).getMessage(1).outgoing);
        // a tap on the image opens the viewer over the chat's media, once storage is granted
        chat.recyclerView.scrollToPosition(1);
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ((TextView) chat.recyclerView.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.txtMessage)).getText().toString());
        // Tapping the image opens an explanation dialog; its positive button leads to the
        // permission request with code 1.
        chat.recyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.imageMsg).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(chat).getLastRequestedPermission().requestCode);
        // Robolectric records the permission prompt as a started activity; taking it here makes
        // the next read return the viewer.
        shadowOf(chat).getNextStartedActivity(); // the system's permission prompt
        // Both requested permissions are granted.
        chat.onRequestPermissionsResult(1, new String[2], new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatMediaViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals("files/" + friend + "/1.jpg", viewer.getStringExtra("url"));
        // The viewer gets the tapped URL and the chat's image and video URLs in message order; the
        // voice file is not among them.
        assertEquals(List.of("files/" + friend + "/1.jpg", "files/" + friend + "/2.mp4"), viewer.getSerializableExtra("array"));
    }

    @Test
    public void notificationOfAnotherChatReopensTheScreenOnIt() throws Exception {
        contacts();
        String first = idChat;
        List<ShadowMediaPlayer> players = friendSendsVoice(0);
        ActivityController<ChatActivity> controller = open(1);
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer audioPlayer = players.get(players.size() - 1);

        // a second friend's chat, opened from its notification while this one is shown
        String other = register();
        rpc("sendRequest", "from_username", other, "to_username", me);
        rpc("update_list_requests", "from_username", me, "to_username", other, "accepted", true);
        JSONArray rows = contactsOf(me).getJSONArray("data");
        // Takes the row whose chat is not the first one.
        JSONObject row = rows.getJSONObject(0).getString("friend_chat").equals(first) ? rows.getJSONObject(1) : rows.getJSONObject(0);
        // The new intent reaches the running screen, as when a notification is tapped while a chat
        // is shown.
        controller.newIntent(chatIntent(row.getString("friend_chat")).putExtra("usernameFriend", other));
        ShadowLooper.idleMainLooper();

        assertEquals(row.getString("friend_chat"), ChatActivity.currentChatId);
        assertEquals(other, controller.get().getSupportActionBar().getTitle());
        AppServer.await(() -> adapter(controller.get()).pageSize > 0);
        // The second chat has no messages.
        assertEquals(0, adapter(controller.get()).messages.size());
        // the first chat's voice message stops playing
        AppServer.await(() -> audioPlayer.getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void voiceMessageBoundAgainWhilePreparingReleasesItsFirstPlayer() throws Exception {
        contacts();
        // the file host is slow: preparing takes a minute
        List<ShadowMediaPlayer> players = friendSendsVoice(60000);
        ChatActivity chat = open(1).get();
        ShadowLooper.idleMainLooper();
        ShadowMediaPlayer first = players.get(players.size() - 1);

        // Rebinding every row while the first player is still preparing must release that player,
        // which ends in state END.
        adapter(chat).notifyDataSetChanged();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
    }

    @Test
    public void chatThatEndedClosesTheScreen() throws Exception {
        contacts();
        // The friend deletes the contact relationship before the screen opens.
        rpc("delete_all_relationships", "from_username", friend, "type_relationship", "contact");

        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, chatIntent(idChat)).setup();
        screens.add(screen);

        // Waits until the screen finishes itself after the server answers.
        AppServer.await(screen.get()::isFinishing);
    }

    @Test
    public void sentTextReachesTheFriend() throws Exception {
        contacts();
        ActivityController<ChatActivity> screen = open(0);
        ChatActivity chat = screen.get();

        ((EditText) chat.findViewById(R.id.editMessage)).setText("  hi there ");
        chat.findViewById(R.id.btnSend).performClick();

        // The sent text is shown as a row at once, without waiting for the server.
        assertEquals(List.of(1), rowTypes(chat));
        assertTrue(adapter(chat).getMessage(1).outgoing);
        // dateKey is the key the message is sent under, compared with info_date_str below.
        String key = adapter(chat).getMessage(1).dateKey;
        // an empty text sends nothing
        chat.findViewById(R.id.btnSend).performClick();
        close(screen);
        // Only one message reached the server, so the second click sent nothing.
        assertEquals(1, messagesOf(friend).length());
        JSONObject sent = messagesOf(friend).getJSONObject(0);
        assertEquals("hi there", AppUtils.base64Decode(sent.getString("text_msg")));
        assertEquals(me, sent.getString("username"));
        assertEquals(key, sent.getString("info_date_str"));
    }

    @Test
    public void likeDislikeAndWithdrawReachTheServer() throws Exception {
        contacts();
        ActivityController<ChatActivity> screen = open(0);
        ChatActivity chat = screen.get();

        // Menu handling is called directly with a RoboMenuItem carrying the item's id.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.like));
        assertTrue(contactsOf(me).getJSONArray("data").getJSONObject(0).getBoolean("wasLiked"));
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.dislike));
        JSONObject row = contactsOf(me).getJSONArray("data").getJSONObject(0);
        assertTrue(row.getBoolean("wasDisliked"));
        // A dislike clears an earlier like.
        assertFalse(row.getBoolean("wasLiked"));
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.dislike));
        // Disliking a second time withdraws the dislike.
        assertFalse(contactsOf(me).getJSONArray("data").getJSONObject(0).getBoolean("wasDisliked"));
    }

    @Test
    public void selectedOwnMessagesAreRemovedForBoth() throws Exception {
        contacts();
        rpc("send_msg", "idChat", idChat, "username", me, "type_message", 1,
                "text_msg", AppUtils.encodeBase64("mine"), "info_date_str", "2024-01-01 10:00:00.0000001");
        friendSends(1, AppUtils.encodeBase64("theirs"), "2024-01-01 10:00:00.0000002");
        ActivityController<ChatActivity> screen = open(2);
        ChatActivity chat = screen.get();
        MessageAdapter adapter = adapter(chat);

        // only own, not yet removed messages can be removed: a long press selects, a tap toggles
        touch(chat, 2, true);
        // A long press on the friend's row leaves the remove item hidden.
        assertFalse(menuItem(chat, R.id.removeMessages).isVisible());
        // A tap toggles that row off again.
        touch(chat, 2, false);
        touch(chat, 1, true);
        assertTrue(menuItem(chat, R.id.removeMessages).isVisible());
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.removeMessages));

        // My message turns into a removed row (type 6) and the selection is cleared.
        assertEquals(List.of(6, 1), rowTypes(chat));
        assertFalse(adapter.selectionTracker.hasSelection());
        close(screen);
        // The server marks the message removed in the list the friend reads.
        assertTrue(messagesOf(friend).getJSONObject(1).getBoolean("removed"));
    }

    @Test
    public void pickedMediaIsShownAsSentAtOnce() {
        // A local username and a camera make the picker offer a capture intent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", "me").commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ChatActivity chat = openWithoutServer();

        chat.onOptionsItemSelected(new RoboMenuItem(R.id.sendVideo));
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        // The picker is a chooser whose wrapped capture intent names an output file in
        // EXTRA_OUTPUT.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        // the camera records into the file the picker made, and answers without data
        Intent capture = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The result carries no data, so the screen falls back to the output file it created.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);

        assertEquals(List.of(2), rowTypes(chat));
        MediaMessageView sent = (MediaMessageView) adapter(chat).getMessage(1);
        assertTrue(sent.outgoing);
        // Before any upload the message points at the local file path.
        assertEquals(output.getPath(), sent.mediaUrl);
        assertEquals(List.of(output.getPath()), sent.mediaUrls);

        // a picked file that can't be read is refused
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.sendPicture));
        pick = shadowOf(chat).getNextStartedActivityForResult();
        // Emptying the pictures directory removes the file the new picker created, so the result
        // can't be read.
        for (File f : chat.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()) {
            f.delete();
        }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(2), rowTypes(chat));
        // The refusal is shown by starting an activity with the text in its "message" extra; no
        // row is added.
        assertEquals(app.getString(R.string.incompatibleFile), shadowOf(chat).getNextStartedActivity().getStringExtra("message"));
    }

    @Test
    public void pickedMediaIsUploadedThenSentToTheFriend() throws Exception {
        // The file host listens on the port taken from the files.host property and is stopped in
        // the finally block.
        AwsStandIn aws = AwsStandIn.start(URI.create(System.getProperty("files.host")).getPort());
        try {
            contacts();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            ChatActivity chat = open(0).get();
            chat.onOptionsItemSelected(new RoboMenuItem(R.id.sendPicture));
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            Intent capture = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 30 by 20 PNG, width to height 3:2.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            Files.write(photo.toPath(), png.toByteArray());
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, null);
            // the row shows the picture itself (3:2, the placeholder is square) once Glide has loaded it
            ShadowLooper.idleMainLooper();
            ImageView shown = chat.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageMsg);
            // Checks the 3:2 ratio without division: 30 * 2 = 60 and 20 * 3 = 60.
            AppServer.await(() -> shown.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) shown.getDrawable())
                    .getBitmap().getWidth() * 2 == ((BitmapDrawable) shown.getDrawable()).getBitmap().getHeight() * 3);

            JSONArray sent = messagesOf(friend);
            // Upload and send run asynchronously, so the friend's messages are polled every 200 ms
            // for up to 60 s.
            for (long end = System.currentTimeMillis() + 60000; sent.length() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                sent = messagesOf(friend);
            }
            // The message is an image, type 4, and text_msg holds the key of the uploaded file.
            assertEquals(4, sent.getJSONObject(0).getInt("type_message"));
            String key = sent.getJSONObject(0).getString("text_msg");
            // Downloads the file by its signed URL and compares it byte for byte with the PNG that
            // was written.
            try (InputStream served = AppUtils.openUrlStream(AppUtils.buildSignedUrl(key))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b; (b = served.read()) != -1; ) bytes.write(b);
                assertArrayEquals(png.toByteArray(), bytes.toByteArray());
            }
        } finally {
            aws.stop();
        }
    }

    @Test
    public void recordingWaitsForTheMicrophonePermission() {
        ChatActivity chat = openWithoutServer();
        holdToRecord(chat);
        // The microphone permission is requested with code 2.
        assertEquals(2, shadowOf(chat).getLastRequestedPermission().requestCode);
        shadowOf(chat).getNextStartedActivity(); // the system's permission prompt
        assertEquals(List.of(), rowTypes(chat));
        // refused: nothing happens; granted: the user is told recording now works
        chat.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal starts no activity, so the read returns null.
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
        chat.onRequestPermissionsResult(2, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant starts an activity whose "message" extra tells the user recording works now.
        assertEquals(app.getString(R.string.youCanRecordAudio), shadowOf(chat).getNextStartedActivity().getStringExtra("message"));
    }

    /** A microphone another app holds: the recorder fails to start, as on a device, and so can't stop. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new IllegalStateException("start failed");
        }

        @Implementation
        @Override
        protected void stop() {
            throw new IllegalStateException("stop called in an invalid state");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void recordingThatCannotStartSendsNothing() {
        // With the permission granted, the press reaches the recorder's start, which throws.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ChatActivity chat = openWithoutServer();
        holdToRecord(chat);
        // No row is added after the failed start.
        assertEquals(List.of(), rowTypes(chat));
        // The keep-screen-on flag is not left set after the failure.
        assertEquals(0, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void selectedMessageThatLeavesTheListLeavesTheSelection() {
        ChatActivity chat = openWithoutServer();
        ((EditText) chat.findViewById(R.id.editMessage)).setText("mine");
        // The message stays local, since no server answers chat "1".
        chat.findViewById(R.id.btnSend).performClick();
        ShadowLooper.idleMainLooper();
        touch(chat, 1, true);
        assertTrue(menuItem(chat, R.id.removeMessages).isVisible());

        // reload rebuilds the list without the selected message, so the selection and the remove
        // item both go.
        adapter(chat).reload();
        ShadowLooper.idleMainLooper();
        assertFalse(adapter(chat).selectionTracker.hasSelection());
        assertFalse(menuItem(chat, R.id.removeMessages).isVisible());
    }

    @Test
    public void pushesForTheOpenChatShowInIt() throws Exception {
        contacts();
        ActivityController<ChatActivity> screen = open(0);
        ChatActivity chat = screen.get();
        // The service is only created; the test calls handleNotification on it directly.
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();
        // The fields of a contact-message push for the open chat.
        JSONObject args = new JSONObject().put("relationship_type", "contact").put("id_chat", idChat)
                .put("id_friend", idFriend).put("usernameFriend", friend).put("nameFriend", "")
                .put("pictureFriend", "").put("wasDisliked", false).put("wasLiked", false).put("type_message", 1)
                .put("text_msg", AppUtils.encodeBase64("live")).put("info_date_str", "2024-01-01 10:00:00.0000009");

        push.handleNotification("is writing", args.toString());
        ShadowLooper.idleMainLooper();
        // A typing push sets the action bar subtitle.
        assertEquals(app.getString(R.string.isWriting), chat.getSupportActionBar().getSubtitle());
        push.handleNotification("is recording", args.toString());
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.isRecording), chat.getSupportActionBar().getSubtitle());

        push.handleNotification("new message", args.toString());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(1), rowTypes(chat));
        // A new message adds a text row and clears the subtitle.
        assertEquals(null, chat.getSupportActionBar().getSubtitle());

        // A removal push from the friend names the message by its key, and its row turns into type
        // 6.
        push.handleNotification("removed messages", new JSONObject().put("idChat", idChat).put("idOwner", idFriend)
                .put("timestampMgs", "[\"2024-01-01 10:00:00.0000009\"]").toString());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(6), rowTypes(chat));
    }
}
