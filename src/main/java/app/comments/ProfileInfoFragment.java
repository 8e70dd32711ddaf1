/*
 * Shows one user's profile inside a scroll view. loadProfile fills the fields either from the
 * signed-in account's shared preferences or from a JSON string in the arguments. It then writes
 * those fields into text views and lists the topics through TopicsAdapter in a wrapping flexbox
 * grid. When a video path exists, a SurfaceView and a PlaybackController are shown, and the
 * controller calls back into this fragment's PlayerControl methods, which forward to a
 * MediaPlayer. The player exists only between surfaceCreated and surfaceDestroyed, so most
 * forwarding methods catch exceptions and return neutral values.
 */
package app.comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.vanniktech.emoji.EmojiTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.profile.ProfileDetailActivity;

import app.chat.views.PlaybackController;
import app.util.AppUtils;

public class ProfileInfoFragment extends Fragment implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, PlaybackController.PlayerControl {
    private String videoUrl;
    private String gender;
    private String age;
    private String username;
    private String name;
    /**
     * A TreeSet keeps the topics sorted and without duplicates; showTopics copies them to a list
     * in that order.
     */
    private TreeSet topics;
    private String status;
    private String country;
    private String city;
    /**
     * The score likes - dislikes picks the reputation notes: below 0 shows a warning, 2 or more
     * shows a good-reputation note, and 0 or 1 shows neither.
     */
    private int dislikes;
    private int likes;
    private MediaPlayer player;
    private PlaybackController controller;
    private NestedScrollView scrollView;

    /**
     * Read from the "isAccountProfile" argument; true means the signed-in user's own profile,
     * taken from preferences rather than from the "data" JSON.
     */
    private boolean isAccountProfile;

    private TextView whatIsThisLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept in a field because loadProfile and showTopics look up every child
        // view through it.
        scrollView = (NestedScrollView)inflater.inflate(R.layout.fragment_profile_info, container, false);

        // This must be read before loadProfile, which picks its data source from this flag.
        isAccountProfile = getArguments().getBoolean("isAccountProfile", false);
        loadProfile();
        // The profile video plays in the surface, driven by the controls under it.
        if (!videoUrl.isEmpty()) {
            SurfaceView surface = scrollView.findViewById(R.id.profileVideo);
            surface.setVisibility(View.VISIBLE);
            // With this fragment as the surface callback, the player is built only once the
            // surface exists, in surfaceCreated.
            surface.getHolder().addCallback(this);
            controller = new PlaybackController(getActivity());
            // The controller drives playback through this fragment's PlayerControl methods, not
            // through the MediaPlayer directly.
            controller.setMediaPlayer(this);
            controller.setAnchorView(scrollView.findViewById(R.id.videoControls));
        }
        return scrollView;
    }

    private void showTopics() {
        // With no topics, the whole interests section is hidden rather than showing an empty list.
        if (topics.size() == 0) {
            scrollView.findViewById(R.id.contentInterests).setVisibility(View.GONE);
        } else {
            RecyclerView rv = scrollView.findViewById(R.id.rvTopics);
            // Nested scrolling is turned off so the list moves with the outer NestedScrollView
            // instead of scrolling on its own.
            rv.setNestedScrollingEnabled(false);
            // This local list shadows the field; copying the TreeSet gives the adapter its items
            // in sorted order.
            ArrayList<String> topics = new ArrayList<>(this.topics);
            FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(getContext());

            // Items run left to right, wrap onto new rows, and are centred, so the topics form a
            // centred cloud.
            flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
            flexboxLayoutManager.setJustifyContent(JustifyContent.CENTER);
            flexboxLayoutManager.setAlignItems(AlignItems.CENTER);

            rv.setLayoutManager(flexboxLayoutManager);

            // The cast requires this fragment to be hosted in a ProfileDetailActivity.
            rv.setAdapter(new TopicsAdapter((ProfileDetailActivity) getActivity(), topics));
            rv.setFocusable(true);
        }
    }

    private void loadProfile() {
        JSONObject data = null;
        try {
            // The "data" argument holds a profile as a JSON string. It is parsed even for the
            // account profile, because the friend flag near the end is read from it.
            data = new JSONObject(getArguments().getString("data"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("ProfileInfoFragment", data.toString());

        try {
            Log.e("ProfileInfoFragment", AppUtils.localizeUnknown(AppUtils.base64Decode(data.getString("city")), getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TextView beCareful = scrollView.findViewById(R.id.beCareful);
        TextView goodReputation = scrollView.findViewById(R.id.goodReputation);

        // Stays empty if the chosen branch stops before it computes the local time.
        String localTime = "";

        if (isAccountProfile) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            username = prefs.getString("usernameUser", "");
            // A stored video name gets the "files/" prefix. An empty name stays empty, so the
            // emptiness check in onCreateView keeps the video hidden.
            videoUrl = prefs.getString("videoUser", "").isEmpty() ? "" : "files/" + prefs.getString("videoUser", "");
            AppUtils.resolvePictureUrl(prefs.getString("pictureUser", ""), getActivity());
            // Wrapping the stored set in a new TreeSet sorts it and leaves the set returned by
            // preferences unmodified.
            topics = new TreeSet(prefs.getStringSet("topicsUser", new TreeSet<>()));
            // Country and city fall back to the localized unknown string before localizeUnknown
            // runs on them.
            country = AppUtils.localizeUnknown(prefs.getString("countryUser", getString(R.string.unknown)), getContext());
            city = AppUtils.localizeUnknown(prefs.getString("cityUser", getString(R.string.unknown)), getContext());
            status = prefs.getString("statusUser", "");
            name = prefs.getString("nameUser", "");
            gender = prefs.getString("genderUser", "");
            age = AppUtils.getAge(prefs.getString("birthdayUser", ""));
            likes = prefs.getInt("likesUser", 0);
            dislikes = prefs.getInt("dislikesUser", 0);
            localTime = AppUtils.getLocalTime(prefs.getString("localTimeZone", ""));

            // Own-profile wording: 3 likes and 5 dislikes give -2 and the selfCare note; 7 likes
            // and 5 dislikes give 2 and the selfGoodReputation note.
            if (likes - dislikes < 0) {
                beCareful.setText(getString(R.string.selfCare));
                beCareful.setVisibility(View.VISIBLE);
            }

            if (likes - dislikes >= 2) {
                goodReputation.setText(getString(R.string.selfGoodReputation));
                goodReputation.setVisibility(View.VISIBLE);
            }
        } else {
            // Other user's profile: a missing key reads as empty (topics as none, counts as 0), so
            // every field the code after the block reads is set.
            try {
                whatIsThisLink = scrollView.findViewById(R.id.whatIsThis);
                videoUrl = data.optString("video");
                videoUrl = videoUrl.isEmpty() ? "" : "files/" + videoUrl;
                // Topics arrive as an array of objects. Their base64-encoded "name" fields are
                // extracted, decoded and then sorted by the TreeSet.
                JSONArray jsonArrayOfTopics = new JSONArray(data.optString("topics", "[]"));
                List topicsEnc = AppUtils.extractStringField(jsonArrayOfTopics, "name");
                topics = new TreeSet<>(AppUtils.base64DecodeAll(topicsEnc));
                // Country, city, name, status and time zone arrive base64-encoded and are decoded.
                // Gender, birthdate and username are used as they are.
                country = AppUtils.localizeUnknown(AppUtils.base64Decode(data.optString("country")), getContext());
                city = AppUtils.localizeUnknown(AppUtils.base64Decode(data.optString("city")), getContext());
                gender = data.optString("gender");
                age = AppUtils.getAge(data.optString("birthdate"));
                username = data.optString("username");
                name = AppUtils.base64Decode(data.optString("name"));
                status = AppUtils.base64Decode(data.optString("status"));
                dislikes = data.optInt("numDislikes");
                likes = data.optInt("numLikes");
                String localTimeEnc = data.optString("idTimeZone");
                localTime = AppUtils.getLocalTime(AppUtils.base64Decode(localTimeEnc));

                // The link opens an Alert screen that explains the bad-reputation warning; it
                // becomes visible only when the score below is negative.
                whatIsThisLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), Alert.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("title", getString(R.string.whatIsThis));
                        intent.putExtra("message", getString(R.string.badReputation));
                        startActivity(intent);
                    }
                });

                // The thresholds match the own-profile branch, but the wording is about another
                // user and the explanatory link is shown too.
                if (likes - dislikes < 0) {
                    beCareful.setText(getString(R.string.beCareful));
                    beCareful.setVisibility(View.VISIBLE);
                    whatIsThisLink.setVisibility(View.VISIBLE);
                }

                if (likes - dislikes >= 2) {
                    goodReputation.setText(getString(R.string.goodReputation));
                    goodReputation.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ProfileInfoFragment", e.toString());
            }
        }

        // The separator is added only when a city exists, so the text reads "city, country" or
        // just the country.
        if (!city.isEmpty())
            city += ", ";

        TextView ageAndLocation = scrollView.findViewById(R.id.ageAndLocation);
        TextView genderTextView = scrollView.findViewById(R.id.genre);
        TextView usernameTextView = scrollView.findViewById(R.id.username);
        TextView localTimeTextView = scrollView.findViewById(R.id.localTime);
        EmojiTextView statusTextView = scrollView.findViewById(R.id.status);

        // Any gender value other than "male", including an empty one, shows the female label.
        String genderText = getString(gender.equals("male") ? R.string.male : R.string.female).toLowerCase();
        String yearsOld = getString(R.string.iAm) + " " + age + " " + getString(R.string.yearsOld);
        final String usernameText = "@" + username;

        String description = yearsOld + " " + getString(R.string.and) + " " + getString(R.string.iAmFrom) + " " + city + country;
        ageAndLocation.setText(description);
        genderTextView.setText(genderText);
        usernameTextView.setText(usernameText);
        localTimeTextView.setText(localTime);

        // A long press copies the "@"-prefixed username to the clipboard and confirms with a
        // toast; returning true marks the press as handled.
        usernameTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ClipData clip = ClipData.newPlainText("username", usernameText);
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getContext().getString(R.string.usernameCopied), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // The "admin" account gets a fixed status text in the secondary color instead of its own
        // status.
        if (username.equals("admin")) {
            statusTextView.setText(getString(R.string.statusAdmin));
            // The theme-aware getColor overload exists only from API 23 (M), so older versions use
            // the single-argument form.
            statusTextView.setTextColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? getResources().getColor(R.color.secondary) : getResources().getColor(R.color.secondary, getActivity().getTheme()));
        }
        else {
            statusTextView.setText(status);
        }

        // Only the JSON data carries the friend flag, and a missing key counts as not a friend.
        if (data.optBoolean("isAFriend", false)) {
            EmojiTextView youAreFriend = scrollView.findViewById(R.id.youAreFriend);
            youAreFriend.setVisibility(View.VISIBLE);
            // The code point is turned into a string and placed, together with the name, into the
            // youAreFriend format string.
            youAreFriend.setText(getActivity().getString(R.string.youAreFriend, AppUtils.codePointToString(0x2B50), name));
        }

        // This runs last because it needs the topics set chosen by one of the branches above.
        showTopics();
    }

    /**
     * Before surfaceCreated has built the player, or before it is prepared, a press of play does
     * nothing.
     */
    @Override
    public void start() {
        try {
            player.start();
            controller.notifyStarted();
        }
        catch (Exception e) {

        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    /**
     * Returns 0 whenever the player is missing or cannot report a duration in its current state.
     */
    @Override
    public int getDuration() {
        try {
            return player.getDuration();
        }
        catch (Exception e) {

        }
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        try {
            return player.getCurrentPosition();
        }
        catch (Exception e) {

        }
        return 0;
    }

    /**
     * A seek made before the player exists or is prepared is dropped.
     */
    @Override
    public void seekTo(int pos) {
        try {
            player.seekTo(pos);
        }
        catch (Exception e) {

        }
    }

    /**
     * Opens the full media viewer with a one-item list holding this video path, flagged as a
     * profile video.
     */
    @Override
    public void openProfileVideo() {
        Intent intent = new Intent(getActivity(), ChatMediaViewer.class);
        ArrayList<String> urlsList = new ArrayList<>();
        urlsList.add(this.videoUrl);
        intent.putStringArrayListExtra("array", urlsList);
        intent.putExtra("url", this.videoUrl);
        intent.putExtra("isProfileVideo", true);
        startActivity(intent);
    }

    /**
     * Reports not playing when no player exists or its state cannot be read.
     */
    @Override
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Buffering is not tracked, so the controller always sees 0.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Pausing and seeking in both directions are always offered to the controller.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * The embedded video never reports full screen or loading.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    /**
     * Builds a fresh player and points it at a signed URL made from videoUrl. Errors while setting
     * the source are only printed, and surfaceCreated prepares the player after this returns.
     */
    public void preparePlayer() {
        player = new MediaPlayer();

        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(getActivity(), Uri.parse(AppUtils.buildSignedUrl(videoUrl)));
            player.setOnPreparedListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: the player needs its data source and display before prepareAsync, and
     * preparation finishes later through onPrepared.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            preparePlayer();
            player.setDisplay(surfaceHolder);
            player.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    /**
     * The player goes with its surface; surfaceCreated builds a new one when the surface comes
     * back.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Setting the field to null sends the forwarding methods into their exception paths until
        // a new surface builds a new player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Playback does not start by itself once prepared; it waits for start from the controller.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

    }

    /**
     * The home item and the logout item both release the player and report the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (player != null)
                    player.release();
                return true;
            case R.id.logout:
                //logout
                if (player != null)
                    player.release();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
}
