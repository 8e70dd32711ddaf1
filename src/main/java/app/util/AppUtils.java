/*
 * Static helpers shared across the app: chat text previews and Base64 conversion, age and time
 * arithmetic, bitmap decoding and downloads, reshaping of JSON message arrays, preference-backed
 * theme and unread-badge state, permission gating, and RPC maps handed to ServiceLauncher. The one
 * piece of shared mutable state is pendingAction. runWithPermission's dialog stores it, and the
 * activity must pass its onRequestPermissionsResult grants to runPendingAction to run it.
 * getThemeMode feeds getChatBackgroundRes, getDefaultProfileDrawable and getDialogTheme. Remote
 * picture names go through getProfilePictureUrl or loadProfileImage into buildSignedUrl.
 * checkProfilePicture refreshes credentials, runs moderation and then face detection through
 * checkPictureLabels, and sends failures to showProfilePictureProblem. Many helpers catch their
 * own exceptions and return a fallback such as null, "0", "" or a partly filled array.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.rekognition.AmazonRekognitionClient;
import com.amazonaws.services.rekognition.model.Attribute;
import com.amazonaws.services.rekognition.model.DetectFacesRequest;
import com.amazonaws.services.rekognition.model.DetectFacesResult;
import com.amazonaws.services.rekognition.model.DetectModerationLabelsRequest;
import com.amazonaws.services.rekognition.model.DetectModerationLabelsResult;
import com.amazonaws.services.rekognition.model.FaceDetail;
import com.amazonaws.services.rekognition.model.Image;
import com.amazonaws.services.rekognition.model.ModerationLabel;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.chat.views.AudioMessageView;
import app.chat.views.ImageMessageView;
import app.chat.views.MediaMessageView;
import app.media.PushForwarder;
import api.ServiceLauncher;
import me.leolin.shortcutbadger.ShortcutBadger;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertProblemProfilePic;
import beltavel.main.chat.Message;
import beltavel.main.main.MainActivity;
import beltavel.main.main.MainApplication;
import beltavel.main.profile.EditProfileActivity;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * clase con métodos
 * estáticos util para
 * facilitar algunas
 * tareas en toda
 * la aplicación
 */

public class AppUtils {
    /**
     * Shared by formatElapsed, which formats the instant elapsedToNow milliseconds before now. The
     * "m:ss" pattern prints only that instant's minute-of-hour and second, in the default time
     * zone.
     */
    private static final DateFormat durationFormat = new SimpleDateFormat("m:ss");
    /**
     * Holds the action passed to runWithPermission while the permission request is pending; only
     * the last requested action is kept.
     */
    public static Runnable pendingAction;

    /** For onRequestPermissionsResult: runs pendingAction once, if every permission was granted. */
    public static void runPendingAction(int[] grantResults) {
        // Starts false for an empty array, which is what a cancelled request delivers, so nothing
        // runs then. The &= loop then needs every entry to be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted && pendingAction != null) {
            pendingAction.run();
            // Cleared only after a run, so the action runs at most once per grant. On a denial the
            // stored action stays until the next runWithPermission request replaces it.
            pendingAction = null;
        }
    }

    //ofrece abrir los ajustes de la app cuando una función está deshabilitada
    public static void showDisabledFeatureDialog(final Activity activity) {
        // Both buttons share this listener. Only the positive button opens settings; the negative
        // one just lets the dialog close.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI with this app's own package name makes
                    // ACTION_APPLICATION_DETAILS_SETTINGS open this app's settings page, where the
                    // disabled permission can be turned back on.
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                }
            }
        };
        new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.disabledFeature))
                .setPositiveButton(activity.getString(R.string.yes), listener).
                setNegativeButton(activity.getString(R.string.maybeLater), listener).show();
    }

    /**
     * strips the leading ::...:: header, flattens the line
     * breaks and cuts the text at the given length
     * without splitting a surrogate pair
     *
     * @param text String
     * @param at   int
     * @return String
     */
    public static String previewText(String text, int at) {
        // Anchored at the start, the pattern takes "::", at least one character possibly spanning
        // newlines, "::" and two newlines. Being greedy, it strips up to the last such closing
        // "::\n\n", so "::abc::\n\nhello" becomes "hello".
        String phraseToStrip = "^::(.+(?:\\n*.)*)::\\n\\n";
        text = text.replaceAll(phraseToStrip, "");
        // Line breaks become spaces and carriage returns are dropped, so "a\r\nb" becomes "a b"
        // and the preview stays on one line.
        text = text.replace("\n", " ");
        text = text.replace("\r", "");
        int i = at;
        // The length check comes first so charAt(at) cannot go past the end. If index at holds the
        // low half of a pair, cutting at at would keep a lone high surrogate. For an emoji at
        // indices 4–5 with at = 5, i drops to 4 and the emoji is left out whole.
        if (text.length() > at && Character.isLowSurrogate(text.charAt(i)) && i > 0)
            i--;
        // The result is at most at characters followed by "..." when the text was longer; shorter
        // text comes back as is, after stripping and flattening.
        return text.length() > at ? text.substring(0, i) + "..." : text;
    }

    /**
     * encodes the text in Base64 (UTF-8)
     *
     * @param data String
     * @return String
     */
    public static String encodeBase64(String data) {
        byte[] dataByte;
        try {
            // Base64.DEFAULT wraps its output with newline characters, including a trailing one,
            // so encoded values carry line breaks. UTF-8 is always supported, so the catch, which
            // would return the text unencoded, is not reached in practice.
            dataByte = data.getBytes("UTF-8");
            data = Base64.encodeToString(dataByte, Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {

        }
        return data;
    }

    /**
     * gets text to show in chat list message status
     *
     * @param text String
     * @param at   int
     * @return String
     */
    public static String ellipsizeNormalized(String text, int at) {
        // Uses the same header pattern as previewText, but keeps single line breaks and
        // only collapses repeated whitespace.
        String phraseToStrip = "^::(.+(?:\\n*.)*)::\\n\\n";
        text = text.replaceAll(phraseToStrip, "");
        text = normalizeWhitespace(text);

        // Unlike previewText, this cuts at exactly at chars and can split a surrogate
        // pair.
        return text.length() > at ? text.substring(0, at) + "..." : text;
    }

    /**
     * encodes a usernames list in Base64,
     * each username in lower case
     *
     * @param data List<String>
     * @return List<String>
     */
    public static List<String> encodeLowercaseList(List<String> data) {
        // Keeps the input order, so index i of the result encodes index i of the input.
        List<String> usernamesEncoded = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            // Lowercased in the root locale, so no device language (Turkish's dotless i) changes it.
            usernamesEncoded.add(encodeBase64(data.get(i).toLowerCase(Locale.ROOT)));
        }
        return usernamesEncoded;
    }

    /**
     * returns the type code of the given message
     *
     * @param message Message
     * @return int
     */
    public static int getChatType(Message message) {
        // Any Message matching none of the checks stays type 1. The checks run in this order and
        // the first match wins; an image view with deleted set yields 5 instead of 4.
        int type = 1;
        if (message instanceof MediaMessageView)
            type = 2;
        else if (message instanceof AudioMessageView)
            type = 3;
        else if (message instanceof ImageMessageView) {
            type = 4;
            if (((ImageMessageView) message).deleted)
                type = 5;
        }

        return type;
    }

    /**
     * computes the age from a yyyy/MM/dd birth date,
     * "0" when it can't be read
     * @param bd String
     * @return String
     */
    public static String getAge(String bd) {
        try {
            if (TextUtils.isEmpty(bd))
                return "0";
            // Expects "yyyy/MM/dd". Missing parts or non-numeric parts throw
            // ArrayIndexOutOfBoundsException or NumberFormatException, and the outer catch turns
            // them into "0".
            String[] dateParts = bd.split("/");
            int y = Integer.parseInt(dateParts[0]);
            // Calendar months are zero-based, so a stored "05" becomes 4 to match
            // today.get(Calendar.MONTH).
            int m = Integer.parseInt(dateParts[1]) - 1;
            int d = Integer.parseInt(dateParts[2]);
            Calendar dob = new GregorianCalendar();
            Calendar today = new GregorianCalendar();
            int td = today.get(Calendar.DAY_OF_MONTH);
            int tm = today.get(Calendar.MONTH);
            int ty = today.get(Calendar.YEAR);
            // The calendar is lenient by default, so an out-of-range part such as month 13 rolls
            // into the following year instead of failing. The comparisons below read the
            // normalised fields back from dob.
            dob.set(y, m, d);
            // Starts from the plain year difference and takes one off if this year's birthday has
            // not come yet. Born on the 15th of the current month with today being the 10th: same
            // month, 10 < 15, so the result is one less than the year difference.
            int age = (ty - dob.get(Calendar.YEAR));
            if ((tm >= dob.get(Calendar.MONTH))) {
                if (tm == dob.get(Calendar.MONTH)) {
                    if (td < dob.get(Calendar.DAY_OF_MONTH))
                        age--;
                }

            } else
                age--;
            // A birth date in the future gives a negative age, which is clamped to "0", the same
            // value as an unreadable date.
            return "" + (age >= 0 ? age : 0);
        } catch (Exception e) {
            return "0";
        }
    }

    /*returns "Unknown" for an unknown name in any language, else the name*/

    public static String normalizeUnknown(String s, Context c) {
        // The match is exact and case-sensitive: "unknown" or "desconocido" pass through
        // unchanged. The Spanish and English forms both become "Unknown".
        if (s.equals("Unknown") || s.equals("Desconocido"))
            return "Unknown";
        else
            return s;
    }

    /**
     * @param w       int
     * @param h       int
     * @param imgPath String
     * @return Bitmap
     */
    public static Bitmap decodeSampledBitmap(int w, int h, String imgPath) {
        // The blank w×h bitmap is returned only if a NullPointerException is thrown. A successful
        // second decodeFile replaces it, and decodeFile returns null for a file it cannot decode.
        Bitmap bitmapAsset = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, with no pixel memory, so
            // calculateInSampleSize can pick a power-of-two reduction before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgPath, options);
            options.inSampleSize = calculateInSampleSize(options, w, h);
            // Must be reset before the second decode, or that call would again return only bounds
            // and no bitmap.
            options.inJustDecodeBounds = false;
            bitmapAsset = BitmapFactory.decodeFile(imgPath, options);

        } catch (NullPointerException np) {
            np.printStackTrace();
        }
        return bitmapAsset;
    }

    public static void notifyChatsListUpdate(String idChat, boolean updateLastMsg, boolean removeContact, Context context) {
        // The "updateChatsList" action must match the receiver's filter. LocalBroadcastManager
        // delivers only inside this process.
        Intent updateListChats = new Intent("updateChatsList");
        updateListChats.putExtra("idChatFromNoti", idChat);
        updateListChats.putExtra("wasUpdatedLastMsg", updateLastMsg);
        updateListChats.putExtra("wasRemovedContact", removeContact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateListChats);
    }

    public static Bitmap loadBitmapFromUrl(int w, int h, String imgUrl) {
        // w and h size only this blank bitmap. A successful download is decoded at its full size
        // with no sampling.
        Bitmap bitmapAsset = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try {
            InputStream is = openUrlStream(imgUrl);
            // If openUrlStream returned null, the NullPointerException at is.close() is logged and
            // the method returns whatever the decode step left in bitmapAsset.
            bitmapAsset = BitmapFactory.decodeStream(is, null, null);
            is.close();

        } catch (IOException | NullPointerException np) {
            np.printStackTrace();
        }
        return bitmapAsset;
    }

    /**
     * @param chatId             String
     * @param updateLastMsg      boolean
     * @param removeContact      boolean
     * @param likeReceibedWasNew boolean
     * @param dislikeReceibed    boolean
     * @param context            Context
     */
    public static void notifyChatsListVoteUpdate(String chatId, boolean updateLastMsg,
                          boolean removeContact, boolean likeReceibedWasNew, boolean dislikeReceibed, Context context) {
        // Same action and extras as notifyChatsListUpdate, plus wasLiked and wasDisliked, so one
        // receiver handles both kinds of update.
        Intent updateListChats = new Intent("updateChatsList");
        updateListChats.putExtra("idChatFromNoti", chatId);
        updateListChats.putExtra("wasUpdatedLastMsg", updateLastMsg);
        updateListChats.putExtra("wasLiked", likeReceibedWasNew);
        updateListChats.putExtra("wasDisliked", dislikeReceibed);
        updateListChats.putExtra("wasRemovedContact", removeContact);
        LocalBroadcastManager.getInstance(context).sendBroadcast(updateListChats);
    }

    public static byte[] bitmapToJpegBytes(Bitmap photo) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG as close to the source as the format allows, and any alpha
        // channel is dropped. A null photo throws here, which checkProfilePicture relies on to
        // report unreadable files.
        photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        return stream.toByteArray();
    }

    /**
     * @param c  Context
     * @param id String
     * @param isRead boolean
     */
    public static void updateUnreadBadge(Context c, String id, boolean isRead) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Copied into a new HashSet because the set returned by getStringSet must not be changed
        // in place. Since it is a set, marking the same chat unread twice still counts it once.
        Set<String> unreadIds = new HashSet<>(prefs.getStringSet("countNotReadMsgs", new HashSet<>()));
        SharedPreferences.Editor ed = prefs.edit();
        // When isRead is true the chat is read and its id is removed; when false it is added as
        // unread.
        if (isRead)
            unreadIds.remove(id);
        else
            unreadIds.add(id);
        ed.putStringSet("countNotReadMsgs", unreadIds);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // set. The badge below uses the local copy's size anyway.
        ed.apply();
        /*Registra la cuenta de chats no leídos*/
        NotificationCompat.Builder mChannelBuilder = new NotificationCompat.Builder(c, "channel_0")
                .setContentTitle("").setContentText("").setSmallIcon(R.drawable.ic_stat_default);
        // The manufacturer name is lowercased with Locale.ROOT before the match. Devices matching
        // the checked name get the count attached to a notification built on "channel_0"; all
        // others get it through applyCount. Both pass the number of distinct unread chat ids.
        if (Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("xiaomi"))
            ShortcutBadger.applyNotification(c, mChannelBuilder.build(), unreadIds.size());
        else
            ShortcutBadger.applyCount(c, unreadIds.size());
    }

    /**
     * @param context Context
     * @return int   0 -> por defecto(no especificado)
     * 16   -> modo light
     * 32   -> modo dark
     */
    public static int getThemeMode(Context context) {
        // Returns one of the Configuration night constants, so callers can switch on
        // UI_MODE_NIGHT_NO and UI_MODE_NIGHT_YES directly.
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String theme = pref.getString(context.getString(R.string.prefTheme), context.getString(R.string.systemDefaultPref));

        // Masking uiMode keeps only the night bits, which can also be UI_MODE_NIGHT_UNDEFINED (0).
        // Callers send that to their default branch. Any stored value other than the system
        // default or light falls through to dark.
        if (theme.equals(context.getString(R.string.systemDefaultPref))) {
            /*sigue el valor por defecto del dispositivo*/
            return context.getResources().getConfiguration().uiMode &
                    Configuration.UI_MODE_NIGHT_MASK;

        } else if (theme.equals(context.getString(R.string.lightPref))) {
            return Configuration.UI_MODE_NIGHT_NO;
        } else
            return Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * @param likeValueReceibed String
     * @param usernameLikeGiver String
     * @param c                 Context
     * @param usernameLikeRecipient
     *          String
     */
    public static void sendVote(String likeValueReceibed, String usernameLikeGiver,
                          Context c, String usernameLikeRecipient) {
        // These three keys form the whole "update_vote" payload. The vote value is sent as the
        // string received, not converted to a boolean.
        Map<String, Object> data = new HashMap<>();
        data.put("to_username", usernameLikeRecipient);
        data.put("from_username", usernameLikeGiver);
        data.put("is_positive_vote", likeValueReceibed);

        ServiceLauncher.sendRpc(c, data, "update_vote");
    }

    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            // Reads versionCode from this app's own installed package info.
            info = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info.versionCode;
    }

    /**
     * @param activity  Activity;
     * @param action    Runnable
     * @param forLocation boolean
     * @return boolean
     */
    public static boolean runWithPermission(final Activity activity, final Runnable action, boolean forLocation) {
        // A main-looper handler means the action always runs on the main thread, and after the
        // current message finishes, even when permissions are already granted.
        final Handler handler = new Handler(Looper.getMainLooper());
        final String[] permissions;
        final int requestCode;
        if (forLocation) {
            // The location branch asks for the two location permissions, with request code 3. The
            // caller's onRequestPermissionsResult must match that code and then run pendingAction.
            permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION};
            requestCode = 3;
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only
            // when both permissions are granted. If either is missing, the dialog is shown and
            // false is returned.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    + ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.msg_permissions).setTitle(R.string.permissions);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only the OK button exists. Closing the dialog another way leaves the
                        // request unsent and the action never runs. The permission result arrives
                        // later on the main thread, so pendingAction is already set when
                        // runPendingAction reads it.
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        pendingAction = action;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Storage uses request code 1, which the result callback must tell apart from
            // location's 3.
            requestCode = 1;
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    + ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                //configura el alert dialog
                builder.setMessage(R.string.msg_permissions).setTitle(R.string.permissions);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        pendingAction = action;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return false;
            }
        }
        // Reached only when both permissions of the chosen pair are already granted; true tells
        // the caller the action is queued on the main thread.
        handler.post(action);
        return true;
    }

    public static int getChatBackgroundRes(Activity activity) {
        // Only light mode reads the stored "themeChat" index. Missing means 5, giving
        // layer_list_chat_in_6, and 2 gives layer_list_chat_in_3. Indexes outside 0–7 and an
        // undefined night mode fall back to layer_list_chat_in_5, and dark mode always uses the
        // single dark drawable.
        int themeMode = AppUtils.getThemeMode(activity);
        switch (themeMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                int currentTheme = PreferenceManager.getDefaultSharedPreferences((activity)).getInt("themeChat", 5);

                switch (currentTheme) {
                    case 0:
                        return R.drawable.layer_list_chat_in_1;

                    case 1:
                        return R.drawable.layer_list_chat_in_2;

                    case 2:
                        return R.drawable.layer_list_chat_in_3;

                    case 3:
                        return R.drawable.layer_list_chat_in_4;

                    case 4:
                        return R.drawable.layer_list_chat_in_5;

                    case 5:
                        return R.drawable.layer_list_chat_in_6;

                    case 6:
                        return R.drawable.layer_list_chat_in_7;

                    case 7:
                        return R.drawable.layer_list_chat_in_8;

                    default:
                        return R.drawable.layer_list_chat_in_5;
                }

            case Configuration.UI_MODE_NIGHT_YES:
                return R.drawable.layer_list_chat_in_dark;

            default:
                return R.drawable.layer_list_chat_in_5;
        }
    }

    /**
     * @param pathAudioFile String
     * @return int
     */
    public static int getMediaDuration(String pathAudioFile) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            String durationStr;
            try {
                // release runs in finally, so the retriever is freed even when setDataSource
                // throws on a bad path.
                mmr.setDataSource(pathAudioFile);
                durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                mmr.release();
            }
            // The metadata value is the duration in milliseconds as text. A file without it gives
            // null, and parseInt then throws NumberFormatException.
            return Integer.parseInt(durationStr);
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, without a throws clause.
            // sneakyThrow never returns, so this throw keyword only lets the statement end the
            // method.
            throw sneakyThrow(t);
        }
    }

    public static String codePointToString(int codePoint) {
        // Code points above U+FFFF give two chars, a surrogate pair. An invalid code point makes
        // toChars throw IllegalArgumentException.
        char[] chars = Character.toChars(codePoint);
        return new String(chars);
    }

    /**
     * @param elapsedToNow long
     * @return String
     */
    public static String formatElapsed(long elapsedToNow) {
        Date startDate = new Date(System.currentTimeMillis() - elapsedToNow);

        return durationFormat.format(startDate);
    }

    public static String getDeviceId(Context context) {
        // The two values are joined with no separator.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + Build.SERIAL;
    }

    /**
     * @param usernameToConsult String
     * @param usernameFrom      String
     * @param posListFromProfile
     *                          int
     * @param context           Context
     */
    public static void requestProfileInfo(String usernameToConsult, String usernameFrom, int posListFromProfile,
                         final Context context) {
        Map<String, Object> data = new HashMap<>();
        data.put("from_username", usernameFrom);
        data.put("to_username", usernameToConsult);
        // The position goes over the wire as a string; requestProfile always sends "-1".
        data.put("pos_list", String.valueOf(posListFromProfile));

        ServiceLauncher.sendRpc(context, data, "get_info_profile");
    }

    public static void requestProfile(String usernameToConsult, String usernameFrom, final Context context) {
        requestProfileInfo(usernameToConsult, usernameFrom, -1, context);
    }

    public static InputStream openUrlStream(String path) {
        InputStream is = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it too ends with a
            // null return. Callers must check for null.
            URLConnection conn = new URL(path).openConnection();
            // The read timeout applies to each blocking read, while the longer connect timeout
            // covers only opening the connection.
            conn.setReadTimeout(8000);//milisegundos
            conn.setConnectTimeout(30000);//milisegundos
            is = conn.getInputStream();
        } catch (IOException i) {
            i.printStackTrace();
        }

        return is;
    }

    public static String getLocalTime(String time_zone) {
        // An empty zone id gives "" without formatting. TimeZone.getTimeZone falls back to GMT for
        // an id it does not recognise.
        if (time_zone.isEmpty())
            return "";
        // A 12-hour clock with an AM/PM marker in the default locale, so 14:05 in the given zone
        // prints as "2:05 PM".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        sdf.setTimeZone(TimeZone.getTimeZone(time_zone));

        return sdf.format(new Date());
    }

    public static String formatCurrentTime(String time_zone, String dateFormat) {
        if (time_zone.isEmpty())
            return "";
        // Any SimpleDateFormat pattern is accepted; an invalid pattern throws
        // IllegalArgumentException to the caller.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(TimeZone.getTimeZone(time_zone));

        return sdf.format(new Date());
    }

    /**
     * @param strUrl String
     * @return String
     */
    public static String getMimeType(String strUrl) {
        strUrl = strUrl.replaceAll("[\\s\\[\\]^,'*:!><~@#$%+=|\"()]+", "");
        String type;
        String extension = MimeTypeMap.getFileExtensionFromUrl(strUrl);
        if (!extension.isEmpty())
            type = extension;
        else {
            // Only when the first lookup finds no extension: every '?' is removed and the lookup
            // retried, since getFileExtensionFromUrl ignores what follows a '?'.
            extension = strUrl.replaceAll("\\?+", "");
            type = MimeTypeMap.getFileExtensionFromUrl(extension);
        }
        // Lowercased so "JPG" maps like "jpg" to "image/jpeg". An extension MimeTypeMap does not
        // know yields null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.toLowerCase());

        return mimeType;
    }

    public static String createUniqueId(Context context) {
        SharedPreferences dataUser = PreferenceManager.getDefaultSharedPreferences(context);
        final String username = dataUser.getString("usernameUser", "");

        // Current epoch milliseconds followed by the stored username, or by nothing if no username
        // is stored. Two calls in the same millisecond for the same user produce the same id.
        String str = String.valueOf(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder(str);
        builder.append(username);
        return builder.toString();
    }

    /**
     * reads the given column of the Uri carried by the intent,
     * shows an alert and returns "" when it can't be queried
     *
     * @param activity Context
     * @param data     Intent
     * @param columnName    String
     * @return String
     */
    public static String queryColumnFromIntent(Context activity, Intent data, String columnName) {
        Cursor cursor = null;
        Uri uri = data.getData();
        String path = "";
        String[] column = {columnName};
        // Only the requested column is projected. A null cursor starts the Alert activity with
        // FLAG_ACTIVITY_NEW_TASK, since activity may be a non-Activity context, and "" is
        // returned.
        cursor = activity.getContentResolver().query(uri, column, null, null, null);
        if (cursor == null) {
            Intent error = new Intent(activity, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            error.putExtra("title", activity.getString(R.string.problem));
            error.putExtra("message", activity.getString(R.string.problemSelectedFile));
            activity.startActivity(error);
        } else {
            // If the cursor has no rows or lacks the column, getString throws; the cursor is closed
            // either way.
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(column[0]);
                path = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }

        return path;
    }

    public static Bitmap loadProfilePicture(String usernamePic, Context context) {
        // An empty name decodes the theme's default drawable locally. Any other value goes to
        // loadBitmapFromUrl exactly as given, with no signing, producing a 125×125 blank bitmap on
        // failure.
        if (usernamePic.isEmpty())
            return BitmapFactory.decodeResource(context.getResources(), getDefaultProfileDrawable(context));
        else
            return loadBitmapFromUrl(125, 125, usernamePic);
    }

    public static int getDefaultProfileDrawable(Context activity) {
        // Only dark mode picks the dark photo; light and undefined modes both get the light one.
        int themeMode = AppUtils.getThemeMode(activity);
        switch (themeMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return R.drawable.profile_photo_dark;

            default:
                return R.drawable.profile_photo;
        }
    }

    public static String buildSignedUrl(String usernameWithExtension) {
        String policyName = "Policy";
        String signatureName = "Signature";
        String keyPairName = "Key-Pair-Id";

        String keyPairId = "YOUR_CLOUDFRONT_KEY_PAIR_ID";
        String signature = "YOUR_CLOUDFRONT_SIGNATURE";
        String policy = "eyAKICAgIlN0YXRlbWVudCI6IFsKICAgICAgeyAKICAgICAgICAgIlJlc291cmNlIjoiaHR0cHM6Ly9kMWdyOW1qOTF4bm1wYS5jbG91ZGZyb250Lm5ldC9maWxlcy8qIiwgCiAgICAgICAgICJDb25kaXRpb24iOnsgCiAgICAgICAgICAgICJEYXRlTGVzc1RoYW4iOnsiQVdTOkVwb2NoVGltZSI6MjExNDQxNjgwMH0KICAgICAgICAgfQogICAgICB9CiAgIF0gCn0_";


        // The path needs at least three '/'-separated parts. Only the third is URL-encoded and
        // anything after it is dropped, so "files/a/b c.jpg" becomes "files/a/b+c.jpg". Fewer
        // parts throw ArrayIndexOutOfBoundsException, which the catch here does not handle.
        String[] path = usernameWithExtension.split("/");
        try {
            usernameWithExtension = URLEncoder.encode(path[2], "UTF-8");
            usernameWithExtension = path[0] + "/" + path[1] + "/" + usernameWithExtension;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The host comes from the "files.host" system property, with a default. Policy, Signature
        // and Key-Pair-Id follow as query parameters carrying the fixed values above, in that
        // order.
        usernameWithExtension = System.getProperty("files.host", "https://files.example/") + usernameWithExtension + "?"
                + policyName + "=" + policy + "&" + signatureName + "=" + signature + "&" + keyPairName + "=" + keyPairId;

        return usernameWithExtension;
    }

    public static int getDialogTheme(Activity activity) {
        // Only dark mode gets the dark alert theme; light and undefined modes get the light one.
        int themeMode = AppUtils.getThemeMode(activity);
        switch (themeMode) {
            case Configuration.UI_MODE_NIGHT_YES:
                return android.R.style.Theme_DeviceDefault_Dialog_Alert;

            default:
                return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
        }
    }

    /**
     * @param dateTime String
     * @return Date
     */
    public static Date parseUtcDate(String dateTime) {
        // The text is read as UTC with the "yyyy-MM-dd HH:mm:ss" pattern. An unparsable string is
        // logged and null is returned, so callers must check for null.
        SimpleDateFormat dateFormatUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date date = null;
        try {
            date = dateFormatUTC.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static String getLastSeenText(String last_seen, Context activity) {
        if (last_seen.isEmpty())
            return "";
        long last_update = parseUtcDate(last_seen).getTime();
        // A value below 10^12 is taken to be in seconds and scaled to milliseconds before the
        // comparison with now.
        if (last_update < 1000000000000L) {
            last_update *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future and non-positive times are clamped to now, giving diff 0 and the "online" text.
        if (last_update > now || last_update <= 0) {
            last_update = now;
        }

        final String online = activity.getResources().getString(R.string.online);
        final String yesterday = activity.getResources().getString(R.string.yesterday);
        final String minutesAgo = activity.getResources().getString(R.string.minutesAgo);
        final String minuteAgo = activity.getResources().getString(R.string.minuteAgo);
        final String hourAgo = activity.getResources().getString(R.string.hourAgo);
        final String hoursAgo = activity.getResources().getString(R.string.hoursAgo);
        final String daysAgo = activity.getResources().getString(R.string.daysAgo);
        final String sinceAgo = activity.getResources().getString(R.string.sinceAgo);

        long diff = now - last_update;

        // Integer division floors each step. 30 minutes gives sinceAgo + " 30 " + minutesAgo; 55
        // minutes gives the fixed "1" hour; 3.5 hours gives 3 hours; 30 hours gives yesterday; 72
        // hours gives 3 days. Each bound, at most 48*60*60*1000 = 172,800,000, fits in an int.
        if (diff < 60 * 1000) {
            return online;
        } else if (diff < 2 * 60 * 1000) {
            return minuteAgo;
        } else if (diff < 50 * 60 * 1000) {
            return sinceAgo + " " + diff / (60 * 1000) + " " + minutesAgo;
        } else if (diff < 120 * 60 * 1000) {
            return sinceAgo + " 1 " + hourAgo;
        } else if (diff < 24 * 60 * 60 * 1000) {
            return sinceAgo + " " + diff / (60 * 60 * 1000) + " " + hoursAgo;
        } else if (diff < 48 * 60 * 60 * 1000) {
            return yesterday;
        } else {
            return sinceAgo + " " + diff / (24 * 60 * 60 * 1000) + " " + daysAgo;
        }
    }

    public static String getDefaultTimeZoneId() {
        TimeZone objTimeZone = TimeZone.getDefault();

        return objTimeZone.getID();
    }

    /**
     * Adds the given message
     * to the beginning of the messages list.
     *
     * @param data  JSONArray   array with the old messages
     * @param insert JSONObject next message to add
     * @return JSONArray
     */
    public static JSONArray prependToArray(JSONArray data, JSONObject insert) {
        // Builds a new array with insert at index 0 and the old entries after it, shifted by one;
        // data itself is left unchanged.
        JSONArray jsonArrayInsert = new JSONArray();
        try {
            jsonArrayInsert.put(insert);
            for (int i = 0; i < data.length(); i++) {
                jsonArrayInsert.put(data.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArrayInsert;
    }

    public static String getProfilePictureUrl(String usernamePic) {
        // Empty names give "" rather than a URL. Otherwise the name must contain a '/', because
        // buildSignedUrl needs "files", plus two more segments.
        if (usernamePic.isEmpty())
            return "";
        else
            return buildSignedUrl("files/" + usernamePic);
    }

    /**
     * Inserts the given message after the
     * new messages, before the first one
     * whose "is_new_message" is false,
     * or at the end when there is none
     *
     * @param data       JSONArray
     * @param dataInsert JSONObject
     * @return JSONArray
     */
    public static JSONArray insertBeforeReadMessages(JSONArray data, JSONObject dataInsert) {
        // Builds a new array, leaving data unchanged. With [new, new, old] the result is [new,
        // new, insert, old]. When every entry is new, the check on the last index appends insert
        // at the end. An empty input gives just [insert].
        JSONArray jsonArrayInsert = new JSONArray();
        try {
            if (data.length() == 0)
                return jsonArrayInsert.put(dataInsert);

            boolean wasAdded = false;
            for (int i = 0; i < data.length(); i++) {
                // wasAdded makes sure only the first entry whose "is_new_message" is false
                // triggers the insert. An entry without that key throws JSONException, and the
                // catch returns the entries copied so far.
                if (!wasAdded && !data.getJSONObject(i).getBoolean("is_new_message")) {
                    jsonArrayInsert.put(dataInsert);
                    wasAdded = true;
                }

                jsonArrayInsert.put(data.getJSONObject(i));

                if (!wasAdded && i == data.length() - 1) {
                    jsonArrayInsert.put(dataInsert);
                    wasAdded = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArrayInsert;
    }

    /**
     * @param fileNamePath String
     * @param context      Context
     * @return String
     */
    public static String resolvePictureUrl(String fileNamePath, Context context) {
        String s;
        // An existing local file path is returned as is; any other value is treated as a remote
        // picture name and signed.
        if (fileExists(fileNamePath))
            s = fileNamePath;
        else
            s = getProfilePictureUrl(fileNamePath);

        return s;
    }

    /**
     * @param context    Context
     * @param listener   PictureCheckListener
     * @param pathPic    String
     * @param picNameUrl String
     */
    public static void checkProfilePicture(final Context context, final PictureCheckListener listener, final String pathPic, final String picNameUrl) {
        // doInBackground runs on a worker thread, so listener.onPictureApproved and the alert
        // starts happen off the main thread. The listener must move any UI work to the main thread
        // itself.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voidparam) {
                // Refreshing first, when the stored expiry has passed, gives the client built on
                // the next line current credentials.
                refreshCognitoCredentials(context);
                AmazonRekognitionClient rekognitionClient = new AmazonRekognitionClient(
                        MainApplication.getInstance().getCredentialsProvider(),
                        MainApplication.getInstance().getClientConfiguration()
                );
                // The endpoint can be overridden through the "rekognition.endpoint" system
                // property.
                rekognitionClient.setEndpoint(System.getProperty("rekognition.endpoint", "https://rekognition.us-east-1.amazonaws.com"));
                // This one Image object serves both requests; each withBytes call wraps the same
                // JPEG bytes again.
                Image imagePic = new Image();
                try {
                    // decodeFile returns null for an unreadable file, and bitmapToJpegBytes then
                    // throws a NullPointerException, which the catch reports as a problem.
                    Bitmap imgBitmap = BitmapFactory.decodeFile(pathPic);
                    byte[] imageBytes = AppUtils.bitmapToJpegBytes(imgBitmap);
                    //Analisa la imagen inapropiada o de mal gusto
                    DetectModerationLabelsResult moderLabels = rekognitionClient.detectModerationLabels(new DetectModerationLabelsRequest().withImage(imagePic.withBytes(ByteBuffer.wrap(imageBytes))).withMinConfidence(1F));
                    List<ModerationLabel> modLabels = moderLabels.getModerationLabels();
                    String res = checkPictureLabels(modLabels, "moderation", context);

                    if (res.isEmpty()) {
                        //Detecta rostros (requisito para poner la foto de perfil)
                        DetectFacesResult faceDetectionResult = rekognitionClient.detectFaces(new DetectFacesRequest().withImage(imagePic.withBytes(ByteBuffer.wrap(imageBytes))).withAttributes(Attribute.DEFAULT.toString()));

                        List<FaceDetail> faceDetails = faceDetectionResult.getFaceDetails();
                        res = checkPictureLabels(faceDetails, "faceDetection", context);

                        if (res.isEmpty()) {
                            listener.onPictureApproved(pathPic);
                        } else {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            showProfilePictureProblem(context, sp, res, picNameUrl);
                        }

                    } else {
                        /*hay contenido inapropiado en la foto de perfil*/
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        showProfilePictureProblem(context, sp, res, picNameUrl);
                    }
                } catch (Exception e) {
                    // Network, credential and decoding failures all end here, with the exception's
                    // localized message added to the alert text.
                    Intent error = new Intent(context, AlertProblemProfilePic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    error.putExtra("title", context.getString(R.string.problem));
                    error.putExtra("message", context.getString(R.string.problemSelectedFile) +
                            "\n error: " + e.getLocalizedMessage());
                    context.startActivity(error);
                }
                return null;
            }
        };
        task.execute();
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Verificar si no se tiene ninguna vista enfocada:
        View v = activity.getCurrentFocus();
        // With nothing focused, a fresh View is used so v is never null when its window token is
        // read.
        if (v == null)
            v = new View(activity);
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * @param options BitmapFactory.Options
     * @param reqW    int
     * @param reqH    int
     * @return int
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqW, int reqH) {
        // Reads the bounds filled by the first, bounds-only decode. Example: 4000×3000 with a
        // request of 500×500 gives halves 2000×1500. The loop doubles 1 to 2 to 4, stops when
        // 2000/4 = 500 is no longer greater than 500, and the decode comes out at 1000×750.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqH || width > reqW) {
            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqH
                    && (halfWidth / inSampleSize) > reqW) {
                // Only powers of two are produced, and each decoded side stays at least the
                // requested size.
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * @param context Context
     * @return boolean
     */
    public static boolean isDislikeExpired(Context context) {
        // The preferences file and the key share the name "prefExpirationDislike". With nothing
        // stored, the default 0 makes the dislike count as expired.
        SharedPreferences settings = context.getSharedPreferences("prefExpirationDislike", 0);
        Long expirationDislike = settings.getLong("prefExpirationDislike", 0L);

        long now = System.currentTimeMillis();

        // Strictly later than the stored epoch milliseconds; at exactly that instant it is not yet
        // expired.
        return now > expirationDislike;
    }

    /**
     * @param activity   Activity
     * @param notifyCode int
     */
    public static void cancelNotification(Context activity, int notifyCode) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification posted with this id and no tag.
        notificationManager.cancel(notifyCode);
    }

    /**
     * @param context Activity
     * @return boolean true -> sí hay conexión, de lo contrario false
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no default network, which gives false. A network that
        // is still connecting already counts as available.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            isConnected = true;

        return isConnected;
    }

    /**
     * @param activity Context
     */
    public static void applyThemePreference(Context activity) {
        // Unlike getThemeMode, an unrecognised stored value returns early and leaves the current
        // night mode unchanged instead of forcing dark.
        int mode;
        SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        String theme = pref.getString(activity.getString(R.string.prefTheme), activity.getString(R.string.systemDefaultPref));

        if (theme.equals(activity.getString(R.string.systemDefaultPref))) {
            /*sigue el valor por defecto del dispositivo*/
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

        } else if (theme.equals(activity.getString(R.string.lightPref))) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (theme.equals(activity.getString(R.string.darkPref))) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            return;
        }
        // setDefaultNightMode applies to the whole app, and AppCompat may recreate running
        // activities to apply it.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * checks whether the path points to an existing file
     *
     * @param fileNamePath String
     * @return boolean
     */
    public static boolean fileExists(String fileNamePath) {
        File file = new File(fileNamePath);
        // False for directories as well as missing paths.
        return file.isFile();
    }

    public static void showProfilePictureProblem(final Context context, final SharedPreferences sp, final String result, String picnameUrl) {
        SharedPreferences.Editor editor = sp.edit();
        // Saves picnameUrl under "pictureUser" before showing the alert.
        editor.putString("pictureUser", picnameUrl);
        editor.apply();

        // FLAG_ACTIVITY_NEW_TASK is needed because this runs from checkProfilePicture's worker
        // thread with whatever context it was given, which need not be an Activity.
        Intent error = new Intent(context, AlertProblemProfilePic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        error.putExtra("title", context.getString(R.string.problem));
        error.putExtra("message", result);
        context.startActivity(error);
    }

    /**
     * Checks if it can interact with the
     * context
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isActivityAlive(Context context) {
        // null gives false; an Activity counts only while neither destroyed nor finishing; any
        // other context, such as the application, always counts as usable.
        boolean response = false;

        if (context == null)
            response = false;
        else if (context instanceof Activity) {/*checks if the context is an activity*/
            Activity activity = (Activity) context;
            response = !activity.isDestroyed() && !activity.isFinishing();

        } else
            response = true;

        return response;

    }

    /**
     * @param canShow  boolean
     * @param activity Activity
     * @return boolean
     */
    public static boolean showSubscriptionDialog(boolean canShow, final Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // The string resource is filled with the stored name and the subscription details, then an
        // HTML link is appended and parsed so the dialog can render it.
        String txt = activity.getString(R.string.diagSuscription2, sp.getString("nameUser", ""),
                MainApplication.getInstance().getSubscriptionDetails()) +
                "<a href=\"https://play.google.com/store/paymentmethods\">" + activity.getString(R.string.here) + "</a></p>";
        Spanned htmltxt = Html.fromHtml(txt);

        // The dialog is built only when an offer exists and the user is not subscribed. false is
        // returned then, even if canShow keeps it hidden; true means nothing needed showing.
        if (MainApplication.getInstance().isSubscriptionOfferAvailable() && !MainApplication.getInstance().isSubscribed()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(htmltxt).setTitle(R.string.titleDiagSuscription);

            alertDialog.setPositiveButton(R.string.iAgree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button's listener is empty, so "maybe later" only closes the
                    // dialog.
                    MainApplication.getInstance().startSubscription(activity);
                }
            });
            alertDialog.setNegativeButton(R.string.maybeLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = alertDialog.create();

            if (canShow) {
                dialog.show();
            }
            // The message view can be missing, for example when the dialog was not shown. The link
            // becomes clickable only when it is found.
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setMovementMethod(LinkMovementMethod.getInstance());

            return false;
        } else
            return true;
    }

    /**
     * @param iterator Iterator<T>
     * @param <T>      T
     * @return ArrayList<T>
     */
    public static <T> ArrayList<T> toArrayList(Iterator<T> iterator) {
        // Drains the iterator; it is exhausted afterwards.
        ArrayList<T> list = new ArrayList<T>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }

        return list;
    }

    /**
     * Comprobar las credenciales para acceder al bucket s3 :)
     *
     * @param context Context
     */
    public static void refreshCognitoCredentials(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefPresignedUrls",
                Context.MODE_PRIVATE);
        // Stored as "<prefix>:::::<expiry millis>". The default "0:::::0" splits to expiry 0, so
        // the first call ever always refreshes.
        String s = prefs.getString("CognitoCredentials", "0:::::0");
        String[] parts = s.split(":::::");
        // refresh() fetches new credentials and can block, so this belongs on a background thread,
        // as in checkProfilePicture.
        if (System.currentTimeMillis() > Long.parseLong(parts[1])) {
            MainApplication.getInstance().getCredentialsProvider().refresh();

            java.util.Date date = new Date();
            // The next refresh is due 58 minutes from now.
            date.setTime(date.getTime() + (58 * 60000));

            SharedPreferences.Editor pref = prefs.edit();
            // The written value has an empty prefix, but split keeps leading empty strings, so it
            // gives ["", millis] and parts[1] stays valid.
            pref.putString("CognitoCredentials", ":::::" + date.getTime());
            pref.apply();
        }
    }

    /**
     * @param jsonData JSONArray
     * @param keyValue String
     * @return List<String>
     */
    public static ArrayList<String> extractStringField(JSONArray jsonData, String keyValue) {
        ArrayList<String> listWithKeys = new ArrayList<>();
        // null gives an empty list. A missing key or a non-object element stops the loop, keeping
        // the values read before it.
        if (jsonData != null) {
            try {
                int len = jsonData.length();
                for (int i = 0; i < len; i++)  {
                    listWithKeys.add(jsonData.getJSONObject(i).getString(keyValue));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listWithKeys;
    }

    /**
     * Checks if the user has configured their
     * profile
     *
     * @param birthday String
     * @param activity     Activity
     */
    public static void checkProfileComplete(String birthday, Activity activity) {
        /*Verifica si el usuario ya ha configurado su perfil*/
        if (birthday.equals("")) {
            /*el usuario no se ha registrado*/
            Intent intent = new Intent(activity, EditProfileActivity.class);
            intent.putExtra("alertIncomplete", true);
            activity.startActivity(intent);
            // finish removes the current screen so going back from the profile editor does not
            // return to it.
            activity.finish();
        }

    }

    /**
     * Retrieves the element corresponding to
     * the provided key, otherwise it
     * returns a new empty list
     * as the value
     *
     * @param map Map<V, ArrayList<T>>
     * @param key V
     * @param <T> T
     * @param <V> V
     * @return ArrayList<T>
     */
    public static <T, V> ArrayList<T> getOrCreateList(Map<V, ArrayList<T>> map, V key) {
        // Uses containsKey, so a key explicitly mapped to null returns null instead of a new list.
        // The new list is stored in the map, and later additions through the returned reference
        // show up there.
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList<T>());
        }
        return map.get(key);
    }

    /**
     * returns the error message when the moderation labels
     * are not allowed or no face was found, else ""
     */
    private static String checkPictureLabels(List cList, String checkType, Context c) {
        boolean isModeration = checkType.equals("moderation");
        String errorMessage = "";
        if (isModeration) {
            // The list type is chosen from the checkType argument; passing a list of the other type
            // throws a ClassCastException.
            List<ModerationLabel> inspectedList = cList;
            // A picture fails as soon as one label has an exact name match and a confidence
            // strictly above that name's threshold. "Suggestive" at 97 passes and at 99 fails. The
            // break keeps one message even if several labels match.
            for (ModerationLabel object : inspectedList) {
                /*Casos para imagenes:
                 * 1.- Contenido impropio parte 1(imágenes no permitidas)
                 * 2.- Contenido impropio parte 2(sugerencias)*/
                if ((object.getName().equals("Female Swimwear Or Underwear") && object.getConfidence() > 65F)
                        || (object.getName().equals("Male Swimwear Or Underwear") && object.getConfidence() > 18.36)
                        || (object.getName().equals("Illustrated Nudity Or Sexual Activity") && object.getConfidence() > 10F)
                        || (object.getName().equals("Explicit Nudity") && object.getConfidence() > 20F)
                        || (object.getName().equals("Suggestive") && object.getConfidence() > 98F)) {
                    errorMessage = c.getString(R.string.picNotAllowed) + "\n" +
                            c.getString(R.string.picNude);
                    errorMessage += "\n" + c.getString(R.string.selectOtherPic);
                    break;
                }
            }
        } else {
            /*No se detectó ninún rostro en la foto*/
            if (cList.isEmpty()) {
                // Reached for face detection when no face was found; any detected face leaves
                // errorMessage as "".
                errorMessage = c.getString(R.string.picNotAllowed) + "\n" +
                        c.getString(R.string.picNotFace);
                errorMessage += "\n" + c.getString(R.string.selectOtherPic);
            }

        }
        return errorMessage;

    }

    /**
     * defines min and max age
     * for the given birth date
     *
     * @param u_bd String
     * @return int []
     */
    public static int[] getAgeRange(String u_bd) {
        int range[] = null;
        // getAge returns "0" for missing or unreadable dates, so those land in the youngest range.
        int age = Integer.parseInt(AppUtils.getAge(u_bd));

        // Age 17 gives [14, 20], 25 gives [18, 30], and 45 gives [30, 90].
        if (age < 18)
            range = new int[]{14, 20};
        else {
            if (age < 30)
                range = new int[]{18, 30};
            else
                range = new int[]{30, 90};
        }
        return range;
    }

    public static boolean isFileValid(Context context, String absolutePath) {
        try {
            // A null, empty or missing path shows the incompatible-file alert and returns false.
            // Any exception while starting the alert also gives false, silently.
            if (absolutePath == null || absolutePath.isEmpty() || !fileExists(absolutePath)) {
                Intent error = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                error.putExtra("title", context.getString(R.string.incompatibleFileTitle));
                error.putExtra("message", context.getString(R.string.incompatibleFile));
                context.startActivity(error);
            } else
                return true;

        } catch (Exception e) {
        }
        return false;
    }

    public static JSONArray removeAt(JSONArray data, int position) {
        // Returns a new array without the entry at position, leaving data unchanged. A position
        // outside the range copies every entry.
        JSONArray jsonRemoved = new JSONArray();
        try {
            for (int i=0; i<data.length(); i++) {
                if (i != position)
                    jsonRemoved.put(data.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRemoved;
    }

    /**
     * resets the stored data
     * of the user logged into the device
     *
     * @param activity Activity
     */
    public static void clearUserPrefs(Activity activity) {
        SharedPreferences datosUser = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor ed = datosUser.edit();
        // Resets the profile fields. The time zone becomes the device default, country and city
        // the localized unknown text, counters 0, and "topicsUser" is removed. "usernameUser" and
        // "isLogged" are left as they are.
        ed.putString("localTimeZone", AppUtils.getDefaultTimeZoneId());
        ed.putString("nameUser", "");
        ed.putString("statusUser", "");
        ed.putString("countryUser", activity.getString(R.string.unknown));
        ed.putString("cityUser", activity.getString(R.string.unknown));
        ed.putString("genderUser", "");
        ed.putString("emailUser", "");
        ed.putString("videoUser", "");
        // getProfilePictureUrl("") is "", so the picture is cleared.
        ed.putString("pictureUser", AppUtils.getProfilePictureUrl(""));
        ed.putString("birthdayUser", "");
        ed.putString("tCommentsUser", "");
        ed.putInt("likesUser", 0);
        ed.putInt("dislikesUser", 0);
        ed.remove("topicsUser");
        ed.apply();
    }

    public static void logout(Activity a) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("isLogged", false);
        // commit writes synchronously, so isLogged is already false on disk before MainActivity
        // starts.
        ed.commit();

        Intent logSession = new Intent(a.getApplicationContext(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so back cannot return to a logged-in
        // screen.
        logSession.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        a.startActivity(logSession);
        AppUtils.clearUserPrefs(a);
        a.finish();
    }

    public static JSONArray copyJsonObjects(JSONArray dataSource, JSONArray dataTarget) {
        try {
            // Appends to dataTarget and returns that same array. A non-object element throws
            // JSONException and stops the copy at that point.
            for (int i = 0; i < dataSource.length(); i++) {
                dataTarget.put(dataSource.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataTarget;
    }

    /**
     * stores whether the user
     * is subscribed to the chat
     *
     * @param c          Context
     * @param editAction boolean
     */
    public static void setSubscribedChat(Context c, boolean editAction) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor ed = prefs.edit();
        // Any reader must use this exact key spelling, "isSuscribedChat".
        ed.putBoolean("isSuscribedChat", editAction);
        ed.apply();
    }

    /**
     * converts a dp size to pixels
     *
     * @param size    float
     * @param context Context
     * @return float
     */
    public static float dpToPx(float size, Context context) {
        // densityDpi / 160 is the dp scale factor, so 16 dp on a 480 dpi screen gives 16 × 3 = 48
        // px.
        return size * (context.getResources().getDisplayMetrics().densityDpi / 160.0f);
    }

    /**
     * makes a request to send the given
     * message to the admin
     *
     * @param messageToAdmin
     *          String
     * @param context        Context
     */
    public static void notifyAdmin(Context context, String messageToAdmin) {
        Map<String, Object> data = new HashMap<>();
        // The message is Base64-encoded with line wrapping, as in encodeBase64, and sent under
        // "msg" to "notifyToAdmin".
        data.put("msg", AppUtils.encodeBase64(messageToAdmin));
        ServiceLauncher.sendRpc(context, data, "notifyToAdmin");
    }

    public static String localizeUnknown(String name, Context cnt) {
        // Same test as normalizeUnknown, but the result is the localized unknown text from
        // resources.
        if (name.equals("Unknown") || name.equals("Desconocido"))
            return cnt.getString(R.string.unknown);
        else
            return name;
    }

    /**
     * @param name    String
     * @param context Context
     * @param pic     ImageView
     * @param circle  boolean
     */
    public static void loadProfileImage(String name, Context context, ImageView pic, boolean circle) {
        String url;
        // An empty name gets a fixed default image URL; any other name is signed like
        // getProfilePictureUrl.
        if (name.isEmpty())
            url = "https://media.example/media/image/none.png";
        else
            url = buildSignedUrl("files/" + name);

        if (AppUtils.isActivityAlive(context)) {/*loads only while the context can still be used*/
            // The theme's default profile drawable shows while loading. Glide.with on a destroyed
            // activity would fail, which the guard above prevents.
            Glide.with(context).load(url).apply((new RequestOptions())
                    .placeholder(AppUtils.getDefaultProfileDrawable(context))).into(pic);
        }

    }

    public static AmazonS3 createS3Client() {
        // The region is fixed at US_WEST_2. The "s3.endpoint" system property can override the
        // endpoint, and it otherwise defaults to the same region.
        AmazonS3 s = new AmazonS3Client(
                MainApplication.getInstance().getCredentialsProvider(),
                Region.getRegion(Regions.US_WEST_2),
                MainApplication.getInstance().getClientConfiguration()
        );
        s.setEndpoint(System.getProperty("s3.endpoint", "https://s3.us-west-2.amazonaws.com"));
        return s;
    }

    /**
     * applies the listener to every child view,
     * descending into nested LinearLayouts
     * and RelativeLayouts
     *
     * @param view                  View
     * @param onTouchListenerToApply
     *                              View.OnTouchListener
     */
    public static void setTouchListenerRecursive(View view, View.OnTouchListener onTouchListenerToApply) {
        // The root view itself gets no listener. Every direct child gets it, but only LinearLayout
        // and RelativeLayout children are descended into; other ViewGroups keep their own children
        // untouched.
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View innerView = vg.getChildAt(i);
                if (innerView instanceof LinearLayout ||
                        innerView instanceof RelativeLayout)
                    setTouchListenerRecursive(innerView, onTouchListenerToApply);
                innerView.setOnTouchListener(onTouchListenerToApply);
            }
        }

    }

    public static Dialog createProgressDialog(Context context) {
        Dialog dialog = new Dialog(context);
        if (dialog.getWindow() != null) {
            //ventana progressdialog
            int w = (int) (80 * context.getResources().getDisplayMetrics().density);
            int h = (int) (80 * context.getResources().getDisplayMetrics().density);
            dialog.getWindow().setLayout(w, h);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.progressdialog);

        return dialog;
    }

    /**
     * @param v SearchView
     */
    public static void setSearchTextSize(SearchView v) {
        TextView txtv = v.findViewById(R.id.search_src_text);
        // setTextSize with one argument uses sp units. The view is looked up by appcompat's search
        // text id.
        txtv.setTextSize(16f);

    }

    /**
     * Creating an image file
     *
     * @param context Context
     */
    public static File createImageFile(Context context) {
        File image = null;
        try {
            // createTempFile adds its own random digits after the timestamp prefix, so names stay
            // unique within a second. A null directory, when external storage is unavailable, puts
            // the file in the system temp directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            image = File.createTempFile(
                    timeStamp,   /* prefix */
                    ".jpg",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
            );
            image.deleteOnExit();

        } catch (IOException e) {

        }
        // null when the file could not be created, since the IOException is swallowed.
        return image;
    }

    /**
     * @param activity Activity
     * @param context  Context
     */
    public static void showReconnectedSnackbar(final Activity activity, Context context) {
        // Anchored on the window's root view. LENGTH_LONG lets it go away by itself, unlike the
        // indefinite no-internet bar.
        final Snackbar snack = Snackbar.make(activity.getWindow().getDecorView().getRootView(),
                context.getString(R.string.againInternet), Snackbar.LENGTH_LONG);
        snack.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snack.dismiss();

            }
        });
        snack.setBackgroundTint(ContextCompat.getColor(context, R.color.gnt_green));
        snack.show();
    }

    /**
     * Creating a video file
     *
     * @param context Context
     */
    public static File createVideoFile(Context context) {
        File video = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Same naming as createImageFile with a ".mp4" suffix, and also kept in the pictures
            // directory. Returns null on IOException.
            video = File.createTempFile(
                    timeStamp,   /* prefix */
                    ".mp4",
                    context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
            );
        } catch (IOException e) {

        }
        return video;
    }

    public static void showNoInternetSnackbar(final Activity a, Context c) {
        // LENGTH_INDEFINITE keeps the bar until OK is tapped or it is dismissed in code.
        final Snackbar snack = Snackbar.make(a.getWindow().getDecorView().getRootView(),
                c.getString(R.string.noInternet), Snackbar.LENGTH_INDEFINITE);
        snack.setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snack.dismiss();

            }
        });
        snack.setBackgroundTint(ContextCompat.getColor(c, R.color.red));
        snack.show();
    }

    public static String normalizeWhitespace(String text) {
        // Two newlines followed by at least one whitespace character become one newline, so
        // "a\n\n\nb" becomes "a\nb". "a\n\nb" has no whitespace after the pair and stays as is.
        // Runs of spaces then collapse to one.
        text = text.replaceAll("\\n\\n(\\s+)", "\n");
        text = text.replaceAll(" +", " ");
        return text;
    }

    /**
     * @param response String
     * @return JSONObject
     */
    public static JSONObject parseJsonObject(String response) {
        JSONObject jsObject = null;
        try {
            // null on invalid JSON, so callers must check before use.
            jsObject = new JSONObject(response);
        } catch (JSONException j) {
            j.printStackTrace();
        }
        return jsObject;
    }

    /**
     * decodes a Base64 (UTF-8) text,
     * returning it unchanged when
     * it can't be decoded
     *
     * @param data String
     * @return String
     */
    public static String base64Decode(String data) {
        try {
            // Input that is not valid Base64 throws IllegalArgumentException, and the input is
            // then returned unchanged.
            byte[] dataByte = Base64.decode(data, Base64.DEFAULT);

            data = new String(dataByte, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
        }
        return data;
    }

    /**
     * transform an array into a list
     * set of string
     *
     * @param data String
     * @return List<String>
     */
    public static List<String> parseStringList(String data) {
        data = data.replace("\"", "");
        // "[\"a\",\"b\"]" loses its quotes to "[a,b]" and then its first and last characters to
        // "a,b". Spaces after commas are kept, "[]" yields a list with one empty string, and input
        // shorter than two characters throws.
        data = data.substring(1, data.length() - 1);
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove items.
        List<String> items = Arrays.asList(data.split(","));

        return items;
    }

    /**
     * decodes a list of
     * Base64 texts
     *
     * @param data List<String>
     * @return List<String>
     */
    public static List<String> base64DecodeAll(List<String> data) {
        List<String> usernamesDecoded = new ArrayList<String>();
        for (int i = 0; i < data.size(); i++) {
            // Each entry is decoded on its own; entries that are not valid Base64 are kept as they
            // are.
            usernamesDecoded.add(base64Decode(data.get(i)));
        }
        return usernamesDecoded;
    }

    /**
     * Convert a JSON array to a Java list.
     *
     * @param array JSONArray
     * @return List<Object>
     */
    public static List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < array.length(); i++) {
            // Nested arrays and objects are converted recursively through jsonObjectToMap. Other
            // values, including JSONObject.NULL, are added unchanged.
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * @param context Context
     */
    public static void deleteAccount(Activity context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The username is "" if none is stored, and the command is still forwarded.
        String username = sp.getString("usernameUser", "");

        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("first_config_filters", false);
        ed.apply();

        Bundle data = new Bundle();
        data.putString("username", username);
        data.putString("command", "delete_account");
        // The application context is passed to PushForwarder.forward.
        PushForwarder.forward(data, context.getApplicationContext());

    }

    /**
     * Convert a JSON object to a Java
     * map
     *
     * @throws JSONException JSONException
     */
    public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each nested value is converted through the same recursion as jsonArrayToList. Key
            // order follows object.keys(), but a HashMap keeps no order.
            Object value = object.get(key);

            if (value instanceof JSONArray) {
                value = jsonArrayToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = jsonObjectToMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * rethrows the given throwable without
     * declaring it as checked
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, even a checked one,
        // propagates unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)".
        throw (T) thrown;
    }

    public static class DefaultValueMap<K, V> extends HashMap<K, V> {

        /**
         * The same instance is returned for every missing key, so changes to a mutable default
         * show up on all of them.
         */
        protected V defaultValue;

        /**
         * @param defaultValue
         *          V
         */
        public DefaultValueMap(V defaultValue) {
            super();
            this.defaultValue = defaultValue;
        }

        @Override
        public V get(Object key) {
            // A missing key returns defaultValue without storing it. Because containsKey is used,
            // a key stored with null still returns null.
            return containsKey(key) ? super.get(key) : defaultValue;
        }

    }

}
