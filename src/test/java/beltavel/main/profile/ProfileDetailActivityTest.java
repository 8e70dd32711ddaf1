package beltavel.main.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdActivity;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import api.AppServer;
import api.TestUsers;
import app.util.AppUtils;
import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.main.PrincipalTabs;
import billing.BillingManager;

/** The profile screen's own jobs: how it opens, its relationship actions and how it closes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileDetailActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private static boolean shown(ProfileDetailActivity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Intent lastBroadcast(String action, Runnable act) {
        Intent[] got = new Intent[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, new IntentFilter(action));
        act.run();
        ShadowLooper.idleMainLooper();
        broadcasts.unregisterReceiver(receiver);
        return got[0];
    }

    @Test
    public void ownProfileFromACommentPushWithoutUsernameOpensOnComments() throws Exception {
        Profiles.signIn("ana", "Ana");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(4, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        // The comment push: the commenter's fields, no "username" of a profile.
        Intent push = new Intent(app, ProfileDetailActivity.class).putExtra("isAccountProfile", true)
                .putExtra("mCurPosition", 1).putExtra("data", new JSONObject().put("usernameNot", "bea")
                        .put("nameNot", AppUtils.encodeBase64("Bea")).put("pictureNot", "").toString());

        ProfileDetailActivity screen = Robolectric.buildActivity(ProfileDetailActivity.class, push).setup().get();

        assertEquals("Ana", ((CollapsingToolbarLayout) screen.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals(1, ((ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(app.getString(R.string.noCommentsOwner), ((TextView) screen.findViewById(R.id.tvNoComments)).getText().toString());
        assertTrue(shown(screen, R.id.btnEdit));
        // The header rides on the app bar through ProfileHeaderBehaviour.
        assertTrue(((CoordinatorLayout.LayoutParams) screen.findViewById(R.id.profileHeader).getLayoutParams())
                .getBehavior() instanceof ProfileHeaderBehaviour);

        screen.findViewById(R.id.btnEdit).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("isFirstEdit", true));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void inviteReachesTheOwnerAndBackReportsIt() throws Exception {
        BillingManager.setSubscribed(false);
        String viewer = Profiles.register("Vera"), owner = Profiles.register("Ana");
        ProfileDetailActivity screen = Profiles.open(viewer, owner).get();
        assertTrue(shown(screen, R.id.btnInvite));

        screen.findViewById(R.id.btnInvite).performLongClick();
        assertEquals(app.getString(R.string.requestSent), ShadowToast.getTextOfLatestToast());
        TestUsers.rpc("getRequests", "username", owner, "orderBy", "by_reputation", "withPostReset", true, "page", 1);
        assertEquals(viewer, Profiles.rows("getListInvitations").getJSONObject(0).getString("fromp__user__username"));

        // Unpaid, the ad offer applies: back shows the interstitial as the screen closes.
        Intent result = lastBroadcast("profileResult", screen::onBackPressed);
        assertTrue(result.getBooleanExtra("hasInvited", false));
        assertEquals(-1, result.getIntExtra("posList", 0));
        assertTrue(screen.isFinishing());
        assertEquals(AdActivity.class.getName(), Profiles.awaitStarted(AdActivity.class).getComponent().getClassName());
    }

    @Test
    public void requestsAreAcceptedOrBlockedAndTheBlockLifted() throws Exception {
        String me = Profiles.register("Vera"), ana = Profiles.register("Ana"), bob = Profiles.register("Bob");
        TestUsers.rpc("sendRequest", "from_username", ana, "to_username", me);
        TestUsers.rpc("sendRequest", "from_username", bob, "to_username", me);

        ProfileDetailActivity anaScreen = Profiles.open(me, ana).get();
        assertTrue(shown(anaScreen, R.id.btnAcceptRequest) && shown(anaScreen, R.id.btnBlock));
        Intent added = lastBroadcast("newInvAdded", () -> anaScreen.findViewById(R.id.btnAcceptRequest).performLongClick());
        assertTrue(added != null && !anaScreen.findViewById(R.id.btnBlock).isEnabled());
        TestUsers.rpc("getContacts", "username", me, "orderBy", "by_unread_msgs", "withPostReset", true, "typeList", "contact", "page", 1);
        assertEquals(ana, Profiles.rows("getListContacts").getJSONObject(0).getString("person2__user__username"));

        ActivityController<ProfileDetailActivity> bobScreen = Profiles.open(me, bob);
        bobScreen.get().findViewById(R.id.btnBlock).performLongClick();
        TestUsers.rpc("getBlockedPeople", "username", me, "page", 1);
        assertEquals(bob, Profiles.rows("getListPeople").getJSONObject(0).getString("username"));
        bobScreen.pause().stop().destroy();

        ProfileDetailActivity blocked = Profiles.open(me, bob).get();
        assertTrue(shown(blocked, R.id.btnUnblock));
        blocked.findViewById(R.id.btnUnblock).performLongClick();
        assertEquals(app.getString(R.string.unblockedFriend), Profiles.awaitStarted(Alert.class).getStringExtra("message"));
        TestUsers.rpc("getBlockedPeople", "username", me, "page", 1);
        assertEquals(0, Profiles.rows("getListPeople").length());

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("closeActivity"));
        ShadowLooper.idleMainLooper();
        assertTrue(anaScreen.isFinishing());
    }

    @Test
    public void adminBansAfterConfirmingAndTheScreenCloses() throws Exception {
        Profiles.signIn("admin", "Admin");
        BillingManager.setSubscribed(true);
        // A friend-request push carrying the profile, as FcmListenerService opens it.
        JSONObject profile = new JSONObject().put("username", "troll").put("name", AppUtils.encodeBase64("Troll"))
                .put("picture", "").put("disliked", false).put("liked", false).put("numLikes", 0)
                .put("numDislikes", 0).put("canVote", false).put("video", "").put("topics", "[]")
                .put("country", "").put("city", "").put("gender", "male").put("birthdate", "2000/01/01")
                .put("status", "").put("idTimeZone", "");
        ActivityController<ProfileDetailActivity> controller = Robolectric.buildActivity(ProfileDetailActivity.class,
                new Intent(app, ProfileDetailActivity.class).putExtra("isAccountProfile", false)
                        .putExtra("data", profile.toString())).setup();
        ProfileDetailActivity screen = controller.get();
        assertTrue(shown(screen, R.id.btnBan));

        screen.findViewById(R.id.btnBan).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The ban leaves as an FCM upstream message (PushForwarder); its server is not here.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Up, subscribed (no ad), with the main tabs gone and no chat open, goes back to the main tabs.
        PrincipalTabs.running = false;
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(PrincipalTabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
