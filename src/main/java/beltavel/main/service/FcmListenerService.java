/*
 * Receives Firebase Cloud Messaging data messages and turns each one into app behaviour, chosen by
 * the message's "type" field: a server command response, an app notification or an error report.
 * Many of these are forwarded to open screens as local broadcasts. Others start activities, update
 * stored preferences, or post system notifications, which are built on an AsyncTask once a profile
 * picture has loaded. Chat notifications are grouped per friend in static maps that hold each
 * friend's texts, their date strings, a running count, and the last builder and style, so a later
 * removal notice can rewrite the posted notification. onCreate must run before any handler,
 * because it sets up the Handler and the two SharedPreferences everything else reads.
 */
package beltavel.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import api.ServiceLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.chat.ChatActivity;
import beltavel.main.handlers.NotifiActionReceiver;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;

import app.util.AppUtils;
import app.util.PrefKeys;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FcmListenerService extends FirebaseMessagingService {
    /**
     * Created in onCreate on the thread that runs it. onMessageReceived uses it to show toasts,
     * because FirebaseMessagingService calls onMessageReceived off the main thread.
     */
    private Handler mHandler;
    /**
     * Default preferences: the login flag, like and dislike totals, and the mute and do-not-notify
     * settings read by getNotificationPriority, applyVibrationAndSound and handleNotification.
     */
    private SharedPreferences prefs;
    /**
     * A separate preferences file that maps each chat id to a preview of its last message, cut by
     * previewText to the length 35.
     */
    SharedPreferences chatPref;

    /**
     * Per friend id, the texts shown in that friend's message notification, in arrival order.
     * Index i matches index i of mapInfoDate, because showMessageNotification appends to both
     * lists in the same step.
     */
    public static Map<Integer, ArrayList<String>> mapFriendMsg = new HashMap();
    /**
     * Per friend id, how many messages the notification title counts. It is constructed with 0 as
     * its default. showMessageNotification stores the value it reads plus one, so a read of 1
     * stores 2.
     */
    public static Map<Integer, Integer> mapFriendLenMsgs = new AppUtils.DefaultValueMap<>(0);
    /**
     * Per friend id, the MessagingStyle last posted, kept so handleRemovedMessages can rebuild its
     * text. It is constructed with null as default, and handleRemovedMessages checks for null
     * before editing.
     */
    public static Map<Integer, NotificationCompat.MessagingStyle> mapStyle = new AppUtils.DefaultValueMap<>(null);
    /**
     * Per friend id, the builder of the last posted chat notification. handleRemovedMessages
     * reposts it under the same friend id with a new style.
     */
    public static Map<Integer, NotificationCompat.Builder> mapBuilders = new AppUtils.DefaultValueMap<>(null);
    /**
     * Per friend id, the info_date_str of each shown message. handleRemovedMessages matches these
     * against the removed timestamps to find which texts to replace.
     */
    public static Map<Integer, ArrayList<String>> mapInfoDate = new HashMap();

    /**
     * The system instantiates services itself, which needs this public no-argument constructor.
     */
    public FcmListenerService() {
    }

    /**
     * Posts the finished notification with idFriend as its id, so a later post with the same id
     * replaces it instead of adding another. Any exception while posting is caught, so the calling
     * AsyncTask callback still goes on to its broadcasts.
     */
    private void showNotification(final int idFriend, Notification notification, String message, final String nameFriend, final int typeMessage, Bitmap picture, NotificationCompat.Style style, final String idChat, final JSONObject data) {
        try {
            NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(getApplicationContext());

            mNotifyMgr.notify(
                    idFriend,
                    notification);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the string each builder takes as its channel id: "low priority" when the user muted
     * this kind of notification, otherwise "high priority with vibration". Callers pass type 1 for
     * a chat message, 2 for a request, 3 for an accepted invitation and 4 for a comment. Example:
     * type 2 with pref_mute_not_invit true gives "low priority"; type 4 with no mute set gives the
     * high one.
     */
    private String getNotificationPriority(int typeMessage, JSONObject data) {
        String currentPriority = "";

        boolean isSilFriend = false;
        // Only chat messages read relationship_type, and the sender's kind picks which silence
        // setting applies, contacts or friends. If the field is missing, the error is printed and
        // isSilFriend stays false.
        if (typeMessage == 1) {
            try {
                if (data.getString("relationship_type").equals("contact")) {
                    isSilFriend = prefs.getBoolean(getString(R.string.silContacts), false);
                } else {
                    isSilFriend = prefs.getBoolean(getString(R.string.silFriends), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // These mute settings only lower the channel and drop vibration and sound. The
        // do-not-notify settings in handleNotification stop the post altogether.
        boolean isMuteInvitation = prefs.getBoolean("pref_mute_not_invit", false);
        boolean isMuteComment = prefs.getBoolean("pref_mute_not_comments", false);
        boolean isMuteAccept = prefs.getBoolean("pref_mute_accepted_inv", false);

        // isSilFriend can be true only when typeMessage is 1, so this test needs no type check of
        // its own.
        if ((isMuteInvitation && typeMessage == 2) || isSilFriend) {
            currentPriority = "low priority";
        } else if (isMuteComment && typeMessage == 4) {
            currentPriority = "low priority";
        } else if (isMuteAccept && typeMessage == 3) {
            currentPriority = "low priority";
        } else {
            currentPriority = "high priority with vibration";
        }

        return currentPriority;
    }

    /**
     * Adds vibration and sound to the builder only when the phone is not silent and none of the
     * mute rules used by getNotificationPriority applies. A muted type leaves the builder without
     * either.
     */
    private void applyVibrationAndSound(NotificationCompat.Builder builder, int typeMessage, JSONObject data) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        boolean isSilFriend = false;
        if (typeMessage == 1) {
            try {
                if (data.getString("relationship_type").equals("contact")) {
                    isSilFriend = prefs.getBoolean(getString(R.string.silContacts), false);
                } else {
                    isSilFriend = prefs.getBoolean(getString(R.string.silFriends), false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        boolean isMuteInvitation = prefs.getBoolean("pref_mute_not_invit", false);
        boolean isMuteComment = prefs.getBoolean("pref_mute_not_comments", false);
        boolean isMuteAccept = prefs.getBoolean("pref_mute_accepted_inv", false);

        // In silent ringer mode nothing is added, whatever the settings.
        if (audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            // The empty branches are the muted cases, which get neither vibration nor sound.
            if ((isMuteInvitation && typeMessage == 2) || (isSilFriend && typeMessage == 1)) {

            } else if (isMuteComment && typeMessage == 4) {

            } else if (isMuteAccept && typeMessage == 3) {

            } else {
                if (audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                    // The pattern waits 600 ms, then vibrates for 600 ms. Vibrate mode gets
                    // vibration only; normal mode also gets the default notification sound.
                    builder.setVibrate(new long[]{600, 600});
                } else if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    builder.setVibrate(new long[]{600, 600});
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
        }

    }

    /**
     * Builds an intent that opens another user's profile (isAccountProfile false) and carries the
     * whole response JSON as a string. FLAG_ACTIVITY_NEW_TASK is needed because a service is not
     * an activity context.
     */
    private Intent createProfileIntent(JSONObject data) {
        Intent intent = new Intent(this, ProfileDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isAccountProfile", false);
        intent.putExtra("data", data.toString());
        return intent;
    }

    /**
     * Posts a server text to the user, base64-decoded from the msg field. The title is picked by
     * substring, and "eliminada" is tested before "error", so a text containing both gets the
     * first title. No mute setting applies; it always uses the high-priority channel. The id is
     * the current time cast to int, so each notice is a separate notification rather than a
     * replacement.
     */
    private void showAdminNotification(final JSONObject data) throws JSONException {
        final String msgText = AppUtils.base64Decode(data.getString("msg"));

        String title = "Suscripcion";
        if (msgText.contains("eliminada")) {
            title = "Cuenta borrada";
        } else if (msgText.contains("error")) {
            title = "Error";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(FcmListenerService.this, "high priority with vibration")
                .setSmallIcon(R.drawable.ic_stat_default)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentTitle(title)
                .setAutoCancel(true)
                .setLights(Color.BLUE, 3000, 3000)
                .setContentText(msgText);

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.notify((int) System.currentTimeMillis(), builder.build());
    }


    /**
     * Notifies a new comment on the user's own profile. Tapping it opens ProfileDetailActivity on
     * the account profile at position 1, with the payload as data. The picture loads in
     * doInBackground, and the notification is built in onPostExecute once the picture is ready.
     */
    private void showCommentNotification(final JSONObject data) throws JSONException {
        final String pictureUrl = AppUtils.getProfilePictureUrl(data.getString("pictureNot"));
        final Intent intentComment = new Intent(this, ProfileDetailActivity.class);
        intentComment.putExtra("isAccountProfile", true);
        intentComment.putExtra("mCurPosition", 1);
        intentComment.putExtra("data", data.toString());
        new AsyncTask<Void, Integer, Bitmap>() {
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                // Runs on the AsyncTask worker thread, which keeps the picture load off the main
                // thread. onPostExecute then runs on the main thread with the result.
                return AppUtils.loadProfilePicture(pictureUrl, FcmListenerService.this);
            }

            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Bitmap pictureThumb) {
                try {
                    String nameFriend;
                    // An empty nameNot falls back to the plain username. A non-empty nameNot is
                    // base64-encoded and is decoded first.
                    if (data.getString("nameNot").isEmpty()) {
                        nameFriend = data.getString("usernameNot");
                    } else {
                        nameFriend = AppUtils.base64Decode(data.getString("nameNot"));
                    }

                    String message = getResources().getString(R.string.new_comment);

                    // A PendingIntent with the same request code and an equal intent is reused,
                    // and FLAG_UPDATE_CURRENT would overwrite its extras. The time-based code
                    // keeps each comment's intent separate.
                    int notifyID = (int) System.currentTimeMillis();

                    final PendingIntent pendingIntent = PendingIntent.getActivity(FcmListenerService.this, notifyID, intentComment, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(4, data))
                            .setSmallIcon(R.drawable.ic_stat_default)
                            .setLargeIcon(pictureThumb)
                            .setContentTitle(nameFriend)
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setContentText(message);

                    applyVibrationAndSound(builder, 4, data);

                    builder.setContentIntent(pendingIntent);

                    // Always posts under id 4, so a new comment replaces the previous comment
                    // notification instead of stacking beside it.
                    notifyFriend(4, builder.build(), nameFriend, message, 4, pictureThumb, null, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(pictureThumb);
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Builds or updates the per-friend chat notification. It counts the message, appends its text
     * and date to that friend's lists, and joins every text into one MessagingStyle message. It
     * then posts under the friend id, replacing the earlier notification. On Android N and later
     * it also adds reply and mark-as-read actions handled by NotifiActionReceiver; the builder and
     * style are saved for handleRemovedMessages.
     */
    private void showMessageNotification(final JSONObject data) throws JSONException {
        final String pictureUrl = AppUtils.getProfilePictureUrl(data.getString("pictureFriend"));

        // Tapping opens the chat. CLEAR_TOP together with SINGLE_TOP delivers the intent to a
        // ChatActivity already on top instead of stacking a second copy.
        final Intent intentMessage = new Intent(this, ChatActivity.class);
        intentMessage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentMessage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Read before the task starts, because this id keys every static map and is also the
        // notification id.
        final int idFriend = data.getInt("id_friend");

        intentMessage.putExtra("id_friend", idFriend);
        intentMessage.putExtra("usernameFriend", data.getString("usernameFriend"));
        intentMessage.putExtra("picture", data.getString("pictureFriend"));
        intentMessage.putExtra("nameFriend", data.getString("nameFriend"));
        intentMessage.putExtra("idChat", data.getString("id_chat"));
        intentMessage.putExtra("wasDisliked", data.getBoolean("wasDisliked"));
        intentMessage.putExtra("wasLiked", data.getBoolean("wasLiked"));

        new AsyncTask<Void, Integer, Bitmap>() {
            protected void onPreExecute() {
                // Recreates any of these three static maps that has been set to null, so the
                // lookups in onPostExecute have a map to use.
                if (mapFriendMsg == null) {
                    mapFriendMsg = new HashMap();
                }

                if (mapFriendLenMsgs == null) {
                    mapFriendLenMsgs = new AppUtils.DefaultValueMap<Integer, Integer>(0);
                }

                if (mapInfoDate == null) {
                    mapInfoDate = new HashMap();
                }
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return AppUtils.loadProfilePicture(pictureUrl, FcmListenerService.this);
            }

            protected void onProgressUpdate(Integer... progress) {

            }

            @Override
            protected void onPostExecute(Bitmap pictureThumb) {
                try {
                    String nameFriend;
                    // Same name fallback as the comment notification, using the nameFriend and
                    // usernameFriend fields.
                    if (data.getString("nameFriend").isEmpty()) {
                        nameFriend = data.getString("usernameFriend");
                    } else {
                        nameFriend = AppUtils.base64Decode(data.getString("nameFriend"));
                    }

                    // Example: with 2 stored for this friend, countMsgs becomes 3 and is stored.
                    // The plural title is then built with quantity 3, with the name and the count
                    // as format arguments.
                    int countMsgs = mapFriendLenMsgs.get(idFriend);
                    mapFriendLenMsgs.put(idFriend, ++countMsgs);

                    String title = getResources().getQuantityString(R.plurals.new_message, countMsgs, nameFriend, countMsgs);

                    Person senderPerson;

                    // The count title becomes the Person's name, so the conversation header shows
                    // it. If building the bitmap icon throws, the sender is rebuilt without an
                    // icon so the notification still posts.
                    try {
                        senderPerson = new Person.Builder()
                                .setName(title)
                                .setBot(false)
                                .setIcon(IconCompat.createWithBitmap(pictureThumb))
                                .build();
                    } catch (Exception e) {
                        senderPerson = new Person.Builder()
                                .setName(title)
                                .setBot(false)
                                .build();
                    }

                    // A time-based request code for the content PendingIntent, so each chat intent
                    // keeps its own extras instead of updating an older one.
                    final int notifyID = (int) System.currentTimeMillis();
                    // A fresh style each time. It gets a single message holding all texts so far,
                    // not one entry per text.
                    NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(senderPerson);

                    final PendingIntent pendingIntent = PendingIntent.getActivity(FcmListenerService.this, notifyID, intentMessage, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder;

                    String message = "";

                    // Only type 1 carries text, which is base64-decoded. Types 2 to 5 use a
                    // resource string with a code-point symbol. Any other type leaves message
                    // empty, and the empty text is still stored and appended.
                    switch (data.getInt("type_message")) {
                        case 1:// text msg
                            message = AppUtils.base64Decode(data.getString("text_msg"));
                            break;
                        case 2:// video msg
                            message = getResources().getString(
                                    R.string.msg_video, AppUtils.codePointToString(127909));
                            break;
                        case 3: // audio msg
                            message = getResources().getString(
                                    R.string.msg_audio, AppUtils.codePointToString(127908));
                            break;
                        case 4: // Image msg
                            message = getResources().getString(
                                    R.string.msg_image, AppUtils.codePointToString(128247));
                            break;
                        case 5:
                            message = getResources().getString(
                                    R.string.msg_sticker, AppUtils.codePointToString(128126));
                            break;
                    }

                    // Saves a preview of this message under the chat id as that chat's
                    // last-message text.
                    SharedPreferences.Editor editor = chatPref.edit();
                    editor.putString(data.getString("id_chat"), AppUtils.previewText(message, 35));
                    editor.apply();

                    // The text and its date string are appended in the same step, so both lists
                    // keep equal length and matching indexes, which handleRemovedMessages relies
                    // on.
                    ArrayList<String> listMsgs = AppUtils.getOrCreateList(mapFriendMsg, idFriend);

                    listMsgs.add(message);

                    ArrayList<String> listDate = AppUtils.getOrCreateList(mapInfoDate, idFriend);

                    listDate.add(data.getString("info_date_str"));

                    ArrayList<String> msgs = AppUtils.getOrCreateList(mapFriendMsg, idFriend);

                    // Example: the stored texts "hi" and "::q::", a blank line, "ok" join as
                    // "hi\nok". The regex strips only a "::" header that starts the text and is
                    // followed by a blank line.
                    String finalMsg = "";
                    for (String s : msgs) {

                        String text = s.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", "");
                        if (finalMsg.isEmpty()) {
                            finalMsg += text;
                        } else {
                            finalMsg += "\n" + text;
                        }
                    }

                    // The timestamp is the time of posting, not the message's info_date_str.
                    style.addMessage(finalMsg, System.currentTimeMillis(), senderPerson);

                    // Notification reply actions need API 24 (N). Older versions get the same
                    // notification without actions, with Color.BLUE as the accent.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Intent intentReply = new Intent(FcmListenerService.this, NotifiActionReceiver.class);
                        intentReply.putExtra("idFriend", idFriend);
                        intentReply.putExtra("type", "reply");
                        intentReply.putExtra("idChat", data.getString("id_chat"));

                        Intent intentMark = new Intent(FcmListenerService.this, NotifiActionReceiver.class);
                        intentMark.putExtra("idFriend", idFriend);
                        intentMark.putExtra("type", "mark");
                        intentMark.putExtra("idChat", data.getString("id_chat"));

                        // The two broadcasts differ only in extras, so they need distinct request codes
                        int replyRequestCode = (int) System.currentTimeMillis();
                        // FLAG_MUTABLE is needed because the system fills the typed reply into
                        // this intent before broadcasting it.
                        PendingIntent pIntentReply = PendingIntent.getBroadcast(FcmListenerService.this, replyRequestCode, intentReply, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        PendingIntent pIntentMark = PendingIntent.getBroadcast(FcmListenerService.this, replyRequestCode + 1, intentMark, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                        // Create the remote input
                        String replyLabel = getResources().getString(R.string.replyTo, nameFriend);
                        // The typed reply is stored under this key in the RemoteInput results
                        // delivered with the reply broadcast.
                        RemoteInput remoteInput = new RemoteInput.Builder("key_chat_reply")
                                .setLabel(replyLabel)
                                .build();

                        // Reply action carrying the remote input
                        NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_reply, getString(R.string.reply), pIntentReply)
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();

                        NotificationCompat.Action actionMarkAsRead = new NotificationCompat.Action.Builder(0, getString(R.string.markAsRead), pIntentMark).build();

                        // The channel follows the chat-message rules for type 1, including the
                        // contact or friend silence setting.
                        builder = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(1, data))
                                .setSmallIcon(R.drawable.ic_stat_default)
                                .setLargeIcon(pictureThumb)
                                .setStyle(style)
                                .setAllowSystemGeneratedContextualActions(true)
                                .setColor(getColor(R.color.blueNotification))
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 3000, 3000);

                        builder.addAction(action);
                        builder.addAction(actionMarkAsRead);
                    } else {
                        builder = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(1, data))
                                .setSmallIcon(R.drawable.ic_stat_default)
                                .setLargeIcon(pictureThumb)
                                .setColor(Color.BLUE)
                                .setStyle(style)
                                .setAutoCancel(true)
                                .setLights(Color.BLUE, 3000, 3000);
                    }

                    applyVibrationAndSound(builder, 1, data);

                    builder.setContentIntent(pendingIntent);

                    // Saved after the whole setup, so a repost by handleRemovedMessages keeps the
                    // same actions, content intent and channel with only the style swapped.
                    mapBuilders.put(idFriend, builder);
                    mapStyle.put(idFriend, style);

                    // Uses idFriend as the notification id, so this replaces the friend's previous
                    // chat notification and the friend has at most one.
                    showNotification(idFriend,
                            builder.build(),
                            title,
                            "",
                            1,
                            pictureThumb,
                            style,
                            data.getString("id_chat"),
                            data);

                } catch (JSONException e) {
                }

                // Sent even after a JSON error, asking the contacts list to refresh its previews
                // and unread state.
                Intent in = new Intent("updateListContacts");
                LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(in);

                super.onPostExecute(pictureThumb);
            }

        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Notifies an incoming invitation. Tapping it opens the sender's profile at position 0 with
     * isAccountProfile false and the payload as data.
     */
    private void showRequestNotification(JSONObject data) throws JSONException {
        final String picUrl = AppUtils.getProfilePictureUrl(data.getString("pictureThumb"));
        final Intent intentPushRequest = new Intent(this, ProfileDetailActivity.class);
        intentPushRequest.putExtra("isAccountProfile", false);
        intentPushRequest.putExtra("mCurPosition", 0);
        intentPushRequest.putExtra("data", data.toString());

        new AsyncTask<Void, Integer, Bitmap>() {
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return AppUtils.loadProfilePicture(picUrl, FcmListenerService.this);
            }

            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Bitmap pictureThumb) {
                try {
                    // The name field is always base64-decoded here, with no fallback to a
                    // username.
                    String nameFriend = AppUtils.base64Decode(data.getString("name"));

                    String message = getResources().getString(R.string.new_request);
                    final int notifyID = (int) System.currentTimeMillis();
                    final PendingIntent pendingIntent = PendingIntent.getActivity(FcmListenerService.this, notifyID, intentPushRequest, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(2, data))
                            .setSmallIcon(R.drawable.ic_stat_default)
                            .setLargeIcon(pictureThumb)
                            .setContentTitle(nameFriend)
                            .setAutoCancel(true)
                            .setLights(Color.BLUE, 3000, 3000)
                            .setContentText(message)
                    ;

                    applyVibrationAndSound(builder, 2, data);

                    builder.setContentIntent(pendingIntent);

                    // Uses the payload's idFriend as the notification id, so a second request from
                    // the same sender replaces the first.
                    notifyFriend(data.getInt("idFriend"), builder.build(), nameFriend, message, 2, pictureThumb, null, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(pictureThumb);
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }


    /**
     * Opens AlertCreateAnotherAccount with the response re-serialized from the parsed JSON.
     * NEW_TASK is needed to start an activity from a service.
     */
    private void openAnotherAccountAlert(String data) {
        JSONObject json = AppUtils.parseJsonObject(data);
        Intent intent = new Intent(this, AlertCreateAnotherAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("data", json.toString());
        startActivity(intent);
    }

    /**
     * Handles a notice that messages were deleted. It first broadcasts the timestamps to any open
     * chat, then rewrites the sender's posted notification. Each text whose date string is in the
     * list becomes the removedMsg string, and the joined text goes into a new style on the saved
     * builder. The notification is then reposted under the same id; if no style was saved for the
     * sender, only the broadcast happens.
     */
    private void handleRemovedMessages(final JSONObject data) throws JSONException {
        String timestampsArray = data.getString("timestampMgs");

        Intent intMsgs = new Intent("updateRemovedMsgs");
        intMsgs.putExtra("data", timestampsArray);
        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intMsgs);

        String idChat = data.getString("idChat");
        int idOwner = data.getInt("idOwner");

        ArrayList<String> msgLst = mapFriendMsg.get(idOwner);
        List<String> timestamps = AppUtils.parseStringList(timestampsArray);
        ArrayList<String> dateLst = AppUtils.getOrCreateList(mapInfoDate, idOwner);
        NotificationCompat.Builder builder = mapBuilders.get(idOwner);
        NotificationCompat.MessagingStyle msgStyle = mapStyle.get(idOwner);

        if (msgStyle != null) {
            // The notification holds a single style message (all of a friend's texts joined by
            // newlines), so index 0 is the whole visible text, and it is rebuilt when a text is
            // removed.
            NotificationCompat.MessagingStyle.Message msg = msgStyle.getMessages().get(0);
            String notText = msg.getText().toString();
            // dateLst and msgLst are parallel, so index i names the same message in both. Example:
            // with dates d1, d2, d3 and d3 removed, the third text is replaced, and because it is
            // the last index the chat preview is updated too.
            for (int i = 0; i < dateLst.size(); i++) {
                if (timestamps.contains(dateLst.get(i))) {
                    msgLst.set(i, getString(R.string.removedMsg));
                    // The text is joined again as showMessageNotification joins it, each text
                    // without its "::...::" quote header, so only this message changes.
                    List<String> shown = new ArrayList<>();
                    for (String s : msgLst) {
                        shown.add(s.replaceAll("^::(.+(?:\\n*.)*)::\\n\\n", ""));
                    }
                    notText = TextUtils.join("\n", shown);
                    // The new style keeps the old user, and its single message keeps the original
                    // timestamp and sender with the rebuilt text.
                    NotificationCompat.MessagingStyle newStyle = new NotificationCompat.MessagingStyle(msgStyle.getUser());
                    newStyle.addMessage(notText, msg.getTimestamp(), msg.getPerson());

                    builder.setStyle(newStyle);
                    mapStyle.put(idOwner, newStyle);

                    // Only the newest message feeds the stored preview, so the preview changes
                    // only when that message is removed.
                    if (i == dateLst.size() - 1) {
                        SharedPreferences.Editor editor = chatPref.edit();
                        editor.putString(idChat, AppUtils.previewText(getString(R.string.removedMsg), 35));
                        editor.apply();

                        Intent intentUpdateContacts = new Intent("updateListContacts");
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentUpdateContacts);
                    }
                }
            }

            // setOnlyAlertOnce keeps the repost from sounding or vibrating again. It stays set on
            // the saved builder until showMessageNotification saves a new builder for this friend.
            builder.setOnlyAlertOnce(true);
            NotificationManagerCompat nt = NotificationManagerCompat.from(FcmListenerService.this);
            nt.notify(idOwner, builder.build());
        }
    }

    /**
     * Shared posting path for comment, request and accepted-invitation notifications. These have
     * no chat id, so an empty one is passed.
     */
    private void notifyFriend(int idFriend, Notification notification, String message, String nameFriend, int typeMessage, Bitmap pictureThumb, NotificationCompat.Style style, JSONObject data) {
        showNotification(idFriend, notification, message, nameFriend, typeMessage, pictureThumb, style, "", data);
    }

    /**
     * Sends the new FCM token with the saved username through the refreshToken RPC, so the server
     * can reach this device with the new token.
     */
    private void sendRefreshedToken(String refreshedToken, String username) {
        Map<String, Object> args = new HashMap<String, Object>();

        args.put("username", username);
        args.put("refreshedToken", refreshedToken);

        // Send refreshed token to server
        ServiceLauncher.sendRpc(getApplicationContext(), args, "refreshToken");
    }

    /**
     * Shows the banned text in the Alert activity under the notification title. NEW_TASK is needed
     * from a service.
     */
    private void showBannedAlert() {
        Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String message = getResources().getString(R.string.banned);
        String title = getResources().getString(R.string.notification);
        intent.putExtra("message", message);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /**
     * Notifies that a sent invitation was accepted; tapping it opens the chat with that user. All
     * fields are read up front, so a missing one throws before the picture load starts. The from
     * field goes into the intent as it arrives, but is base64-decoded for the title.
     */
    private void showAcceptedInvitation(final JSONObject data) throws JSONException {
        final String urlPicture = data.getString("urlPicture");
        final String pictureUrl = AppUtils.getProfilePictureUrl(urlPicture);
        final int friendId = data.getInt("id_friend");
        final String nameFriend = data.getString("from");
        final String userFriend = data.getString("username");
        final boolean wasDisliked = data.getBoolean("wasDisliked");
        final String chatId = data.getString("idChat");

        new AsyncTask<Void, Integer, Bitmap>() {
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return AppUtils.loadProfilePicture(pictureUrl, FcmListenerService.this);
            }

            protected void onProgressUpdate(Integer... progress) {
            }

            @Override
            protected void onPostExecute(Bitmap pictureThumb) {
                final Intent intentChat = new Intent(FcmListenerService.this, ChatActivity.class);
                intentChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intentChat.putExtra("id_friend", friendId);
                intentChat.putExtra("usernameFriend", userFriend);
                intentChat.putExtra("picture", urlPicture);
                intentChat.putExtra("nameFriend", nameFriend);
                intentChat.putExtra("idChat", chatId);
                intentChat.putExtra("wasDisliked", wasDisliked);

                String message = getResources().getString(R.string.accepted_invitation);
                final int notifyID = (int) System.currentTimeMillis();
                final PendingIntent pendingIntent = PendingIntent.getActivity(FcmListenerService.this, notifyID, intentChat, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(FcmListenerService.this, getNotificationPriority(3, data))
                        .setSmallIcon(R.drawable.ic_stat_default)
                        .setLargeIcon(pictureThumb)
                        .setContentTitle(AppUtils.base64Decode(nameFriend))
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 3000, 3000)
                        .setContentText(message);

                applyVibrationAndSound(builder, 3, data);

                builder.setContentIntent(pendingIntent);

                // Posts under friendId, the same id a chat notification from this user uses, so
                // either one replaces the other.
                notifyFriend(friendId, builder.build(), AppUtils.base64Decode(nameFriend), message, 3, pictureThumb, null, data);

                // Asks the contacts list to refresh after the accepted invitation.
                Intent in = new Intent("updateListContacts");
                LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(in);

                super.onPostExecute(pictureThumb);
            }
        }.execute((Void) null, (Void) null, (Void) null);
    }

    /**
     * Dispatches a notification by its message name, with args parsed as JSON. Three do-not-notify
     * settings can stop a post, while broadcasts and stored state still update. A missing field
     * throws JSONException to the caller, and an unknown name only parses the JSON.
     */
    public void handleNotification(String message, String data) throws JSONException {
        final JSONObject json = AppUtils.parseJsonObject(data);

        boolean isDontNotifyInvitation = prefs.getBoolean("pref_dont_notify_invit", false);
        boolean isDontNotifyComments = prefs.getBoolean("pref_dont_notify_comments", false);
        boolean isDontNotifyAccepted = prefs.getBoolean("pref_dont_notify_accepted_inv", false);

        if ("new message".equals(message)) {

            boolean isDontNotifyMsgs;

            // The sender's relationship picks between the do-not-notify settings for contacts and
            // for friends.
            if (json.getString("relationship_type").equals("contact")) {
                isDontNotifyMsgs = prefs.getBoolean(getString(R.string.noNotiContacts), false);
            } else {
                isDontNotifyMsgs = prefs.getBoolean(getString(R.string.noNotiFriends), false);
            }

            // The open chat receives the message by broadcast. When that chat is open but not
            // visible, a notification is still posted, and the do-not-notify setting is not read
            // in this branch.
            if (json.getString("id_chat").equals(ChatActivity.currentChatId)) {
                Intent intMsg = new Intent("getNewMsg");
                intMsg.putExtra("newMsg", data);
                LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intMsg);
                if (!ChatActivity.isVisible) {
                    AppUtils.updateUnreadBadge(this, json.getString("id_chat"), false);

                    showMessageNotification(json);
                }
            } else if (isDontNotifyMsgs) {
                AppUtils.updateUnreadBadge(this, json.getString("id_chat"), false);
            } else {
                // The badge update runs right after the AsyncTask starts, before the notification
                // is actually posted.
                showMessageNotification(json);
                AppUtils.updateUnreadBadge(this, json.getString("id_chat"), false);
            }
        } else if ("new comment".equals(message)) {
            if (!isDontNotifyComments) {
                showCommentNotification(json);
            }
        } else if ("update votes".equals(message)) {

            // Votes arrive as changes that are added to the stored totals. Example: likesUser 10
            // with like "3" stores 13, and a negative value lowers the total.
            int likesUser = prefs.getInt("likesUser", 0);
            int dislikesUser = prefs.getInt("dislikesUser", 0);
            int newLikes = likesUser + Integer.parseInt(json.getString("like"));
            int newDislikes = dislikesUser + Integer.parseInt(json.getString("dislike"));

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("likesUser", newLikes);
            editor.putInt("dislikesUser", newDislikes);
            editor.apply();
        } else if ("is writing".equals(message)) {
            // Typing and recording indicators matter only to the chat that is currently open, and
            // are dropped for any other chat.
            if (!json.getString("id_chat").equals(ChatActivity.currentChatId)) {
                return;
            }

            Intent intWrite = new Intent("getIsWriting");
            intWrite.putExtra("newMsg", data);
            LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intWrite);

        } else if ("is recording".equals(message)) {
            if (!json.getString("id_chat").equals(ChatActivity.currentChatId)) {
                return;
            }

            Intent intRecording = new Intent("getIsRecording");
            intRecording.putExtra("newMsg", data);
            LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intRecording);

        } else if ("new request".equals(message)) {
            // New and removed requests both broadcast newInvAdded so the invitations list reloads;
            // only a new request can also post a notification.
            Intent intent = new Intent("newInvAdded");
            LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent);

            if (!isDontNotifyInvitation) {
                showRequestNotification(json);
            }
        } else if ("removed request".equals(message)) {
            Intent intent = new Intent("newInvAdded");
            LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent);
        } else if ("accept invitation".equals(message)) {
            if (!isDontNotifyAccepted) {
                showAcceptedInvitation(json);
            }
        } else if ("removed messages".equals(message)) {
            // Removal notices are handled whatever the settings, since they only update what is
            // already shown.
            handleRemovedMessages(json);
        } else if ("msg to admin".equals(message)) {
            // Admin notices ignore every notification setting.
            showAdminNotification(json);
        }
    }

    /**
     * Entry point for each FCM data message. The type key selects response, notification or error
     * handling, and a message without that key is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        String tag = data.get("type");

        if (tag == null) {
            // malformed message, it is not interesting
            return;
        }

        // A response carries a server reply as JSON under its response key. The command name is
        // mapped to an id; each id either broadcasts the raw response to listening screens and
        // returns, or sets startMainApp to launch an activity. An unknown command matches no case
        // and does nothing, and any exception is printed instead of ending the callback.
        if (tag.equals("response")) {
            String response = data.get("response");
            try {
                final JSONObject json = AppUtils.parseJsonObject(response);
                Intent startMainApp = null;
                String received = json.getString("command");
                Intent intentList;

                int idReceived = -1;
                switch (received) {
                    case "register":
                        idReceived = 0;
                        break;
                    case "check_login":
                        idReceived = 1;
                        break;
                    case "get_members_by_page":
                        idReceived = 2;
                        break;
                    case "get_blocked_people":
                        idReceived = 3;
                        break;
                    case "get_filtered_users":
                        idReceived = 4;
                        break;
                    case "get_contacts":
                        idReceived = 5;
                        break;
                    case "get_comments":
                        idReceived = 6;
                        break;
                    case "get_info_profile":
                        idReceived = 7;
                        break;
                    case "get_info_account":
                        idReceived = 8;
                        break;
                    case "getExtraInfoUser":
                        idReceived = 9;
                        break;
                    case "send_msg":
                        idReceived = 10;
                        break;
                    case "get_invitations":
                        idReceived = 11;
                        break;
                    case "get_messages_chat":
                        idReceived = 12;
                        break;
                    case "device_repeated":
                        idReceived = 13;
                        break;
                }


                switch (idReceived) {
                    case 0:// register
                        // Registration and login both mark the user as logged in. A new
                        // registration goes to the first profile edit and a login to the main
                        // tabs, each clearing the back stack.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("isLogged", true);
                        editor.apply();

                        startMainApp = new Intent(this, EditProfileActivity.class);
                        startMainApp.putExtra("isFirstEdit", true);
                        startMainApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;
                    case 1:// check login
                        SharedPreferences.Editor editorLogin = prefs.edit();
                        editorLogin.putBoolean("isLogged", true);
                        editorLogin.apply();

                        startMainApp = new Intent(this, PrincipalTabs.class);
                        startMainApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        break;
                    // Member pages, blocked people and filtered users all go to the same
                    // getListPeople receiver.
                    case 2:// get_members_by_page
                        intentList = new Intent("getListPeople");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;
                    case 11: // get_invitations
                        intentList = new Intent("getListInvitations");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;
                    case 3:// get_blocked_people
                        intentList = new Intent("getListPeople");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;
                    case 4: // get_filtered_users
                        intentList = new Intent("getListPeople");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;
                    case 5: // get_contacts
                        intentList = new Intent("getListContacts");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;
                    case 12: // get_messages_chat
                        intentList = new Intent("getListMsgs");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;

                    case 6: // get_comments
                        intentList = new Intent("getListComments");
                        intentList.putExtra("list", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;

                    case 7: // get_info_profile
                        startMainApp = createProfileIntent(json);
                        break;
                    case 8: // get_info_account
                        intentList = new Intent("getInfoAccount");
                        intentList.putExtra("info", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentList);
                        return;

                    // A send_msg acknowledgement needs no action.
                    case 10:// send msg
                        return;
                    case 9:
                        Intent intent = new Intent("getExtraInfoUser");
                        intent.putExtra("info", response);
                        LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intent);
                        return;
                    case 13:
                        openAnotherAccountAlert(response);
                        return;
                }
                // Only register, check_login and get_info_profile reach this point with an
                // activity to start.
                if (startMainApp != null) {
                    startActivity(startMainApp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (tag.equals("notification")) {
            // A notification carries its name under message and a JSON string under args.
            String message = data.get("message");
            String argsResponse = data.get("args");
            try {
                handleNotification(message, argsResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other type is treated as an error report named by the error key. A name not
            // listed leaves idError at -1, and nothing happens.
            String error = data.get("error");

            int idError = -1;
            switch (error) {
                case "not_registered":
                    idError = 0;
                    break;
                case "username_repeated":
                    idError = 1;
                    break;
                case "banned":
                    idError = 2;
                    break;
                case "not_longer_friends":
                    idError = 3;
                    break;
                case "user_doesnt_exist":
                    idError = 4;
                    break;
                case "error_banned_user":
                    idError = 5;
                    break;
            }

            switch (idError) {
                // not_registered shows the incorrect-credentials alert.
                case 0:// pass user incorr
                    Intent alertPW = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String messagePW = getResources().getString(R.string.pass_user_incorr);
                    String titlePW = getResources().getString(R.string.notification);
                    alertPW.putExtra("message", messagePW);
                    alertPW.putExtra("title", titlePW);
                    startActivity(alertPW);
                    return;
                case 1:// name_repeated
                    Intent alert = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String message = getResources().getString(R.string.name_repeated);
                    String title = getResources().getString(R.string.notification);
                    alert.putExtra("message", message);
                    alert.putExtra("title", title);
                    startActivity(alert);
                    return;
                case 2: // banned
                    showBannedAlert();
                    return;
                case 3: // not longer friends
                    // The open chat receives not_longer_friends in place of a message list.
                    Intent intentNoLongerFriends = new Intent("getListMsgs");
                    intentNoLongerFriends.putExtra("list", "not_longer_friends");
                    LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(intentNoLongerFriends);

                    // A toast needs a thread with a Looper. Posting to mHandler shows it on the
                    // thread that created the handler in onCreate.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast notLongerFriendsToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);
                            notLongerFriendsToast.setGravity(Gravity.CENTER, 0, 0);
                            notLongerFriendsToast.show();
                        }
                    });
                    return;

                case 4: // user doesnt exist
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast userDoesntExistToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);
                            userDoesntExistToast.setGravity(Gravity.CENTER, 0, 0);
                            userDoesntExistToast.show();
                        }
                    });

                    return;

                case 5: // error_banned_user
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast bannedToast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.banned), Toast.LENGTH_LONG);
                            bannedToast.setGravity(Gravity.CENTER, 0, 0);
                            bannedToast.show();
                        }
                    });

                    //Removing blocked user msg
                    Intent errorBlockUser = new Intent("getListPeople");
                    errorBlockUser.putExtra("list", "error_banned_user");
                    LocalBroadcastManager.getInstance(FcmListenerService.this).sendBroadcast(errorBlockUser);

                    return;
            }
        }
    }

    /**
     * Sets up the handler and both preference files before any message arrives; every handler
     * above depends on them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        chatPref = getSharedPreferences(PrefKeys.lastMsgKey, Context.MODE_PRIVATE);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Reads the preferences locally instead of through the field set in onCreate.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String username = prefs.getString("usernameUser", "");
        SharedPreferences.Editor editor = prefs.edit();
        // The token is saved in every case. It is sent to the server only when a username is
        // stored, which means the user has logged in before.
        editor.putString("fcmToken", token);
        editor.apply();

        if (!username.isEmpty()) { // The user has been already logged
            sendRefreshedToken(token, username);
        }
    }
}
