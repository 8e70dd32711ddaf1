package app.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import api.AppServer;
import api.TestUsers;
import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatMediaViewer;
import beltavel.main.profile.ProfileDetailActivity;
import beltavel.main.profile.Profiles;

/** The header and the Info tab of another user's profile, from the server's reply. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static ProfileInfoFragment infoTab(ProfileDetailActivity screen) {
        return (ProfileInfoFragment) screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ProfileInfoFragment).findFirst().get();
    }

    /** The file server holds a 5 s video at this path. */
    private void playable(String path) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(AppUtils.buildSignedUrl(path))),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** Android creates the surface once it is on screen; the player then prepares. */
    private static void createSurface(SurfaceView surface) {
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void headerAndInfoTabShowTheServersProfile() throws Exception {
        String viewer = Profiles.register("Vera"), owner = Profiles.register("Ana");
        Profiles.befriend(owner, viewer);
        TestUsers.rpc("update_vote", "from_username", viewer, "to_username", owner, "is_positive_vote", "false");
        TestUsers.rpc("update_profile", "username", owner, "city", AppUtils.encodeBase64("Lima"),
                "country", AppUtils.encodeBase64("Peru"), "status", AppUtils.encodeBase64("hola"),
                "topics", Arrays.asList(AppUtils.encodeBase64("music"), AppUtils.encodeBase64("chess")));

        ProfileDetailActivity screen = Profiles.open(viewer, owner).get();
        View info = infoTab(screen).getView();

        assertEquals("Ana", ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertTrue(text(info, R.id.ageAndLocation).endsWith("Lima, Peru"));
        assertEquals(app.getString(R.string.female).toLowerCase(), text(info, R.id.genre));
        assertEquals("hola", text(info, R.id.status));
        assertTrue(text(info, R.id.localTime).length() > 0);
        RecyclerView topics = info.findViewById(R.id.rvTopics);
        assertEquals(2, topics.getAdapter().getItemCount());
        assertEquals("chess", text(topics.getChildAt(0), R.id.topics));

        assertEquals(app.getString(R.string.youAreFriend, "\u2B50", "Ana"), text(info, R.id.youAreFriend));
        // One dislike: the reputation warning, whose link explains it.
        assertEquals(View.VISIBLE, info.findViewById(R.id.beCareful).getVisibility());
        info.findViewById(R.id.whatIsThis).performClick();
        assertEquals(app.getString(R.string.badReputation), Profiles.awaitStarted(Alert.class).getStringExtra("message"));

        info.findViewById(R.id.username).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("@" + owner, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void profileVideoPlaysInlineAndOpensInTheViewer() {
        String viewer = Profiles.register("Vera"), owner = Profiles.register("Ana");
        TestUsers.rpc("update_profile", "username", owner, "video", owner + "/clip.mp4");
        playable("files/" + owner + "/clip.mp4");

        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ProfileInfoFragment tab = infoTab(Profiles.open(viewer, owner).get());
        SurfaceView surface = tab.getView().findViewById(R.id.profileVideo);
        assertEquals(View.VISIBLE, surface.getVisibility());
        ViewGroup controls = (ViewGroup) ((ViewGroup) tab.getView().findViewById(R.id.videoControls)).getChildAt(0);
        // play before the surface is there does nothing
        controls.getChildAt(0).performClick();
        assertFalse(tab.isPlaying());
        createSurface(surface);

        controls.getChildAt(0).performClick();
        assertTrue(tab.isPlaying());

        controls.getChildAt(controls.getChildCount() - 1).performClick();
        Intent viewerIntent = Profiles.awaitStarted(ChatMediaViewer.class);
        assertEquals(Arrays.asList("files/" + owner + "/clip.mp4"), viewerIntent.getStringArrayListExtra("array"));

        // the player goes with its surface (the app in the background), and comes back with it
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(surface.getHolder());
        }
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        createSurface(surface);
        controls.getChildAt(0).performClick();
        assertTrue(tab.isPlaying());
    }

    @Test
    public void profileLackingSomeKeysShowsTheOthers() throws Exception {
        String viewer = Profiles.register("Vera"), owner = Profiles.register("Ana");
        Profiles.signIn(viewer, "");
        AppUtils.requestProfile(owner, viewer, app);
        Intent opened = Profiles.awaitStarted(ProfileDetailActivity.class);
        JSONObject data = new JSONObject(opened.getStringExtra("data"));
        data.remove("video");
        data.remove("topics");

        ProfileDetailActivity screen = Robolectric.buildActivity(ProfileDetailActivity.class,
                opened.putExtra("data", data.toString())).setup().get();
        View info = infoTab(screen).getView();
        assertEquals("@" + owner, text(info, R.id.username));
        assertEquals(app.getString(R.string.female).toLowerCase(), text(info, R.id.genre));
        assertEquals(View.GONE, info.findViewById(R.id.contentInterests).getVisibility());
    }

    @Test
    public void ownProfileVideoStoredByNamePlays() {
        Profiles.signIn("ana", "Ana");
        // EditProfileActivity stores the uploaded video's name, as the server's "video" field.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("videoUser", "ana/clip.mp4").commit();
        playable("files/ana/clip.mp4");

        ProfileInfoFragment tab = infoTab(Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent(app, ProfileDetailActivity.class).putExtra("isAccountProfile", true)).setup().get());
        SurfaceView surface = tab.getView().findViewById(R.id.profileVideo);
        createSurface(surface);
        tab.start();
        assertTrue(tab.isPlaying());
    }
}
