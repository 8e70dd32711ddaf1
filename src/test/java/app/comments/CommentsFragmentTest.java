package app.comments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import api.AppServer;
import api.TestUsers;
import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;
import beltavel.main.profile.Profiles;

/** The Comments tab against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private static View commentsTab(ProfileDetailActivity screen) {
        return commentsFragment(screen).getView();
    }

    private static Fragment commentsFragment(ProfileDetailActivity screen) {
        return screen.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CommentsFragment).findFirst().get();
    }

    /** The owner's comment count on the server (asked as page 2, which the tab itself never asks first). */
    private int serverCount(String viewer, String owner) throws Exception {
        TestUsers.rpc("get_comments", "ownerAccount", viewer, "friendUsername", owner, "page", 2);
        Intent reply = AppServer.awaitBroadcast("getListComments", intent -> intent.getStringExtra("list").contains("\"page\":2"));
        return new JSONObject(reply.getStringExtra("list")).getInt("totalItems");
    }

    @Test
    public void secondPageLoadsAndACommentOpensItsAuthor() throws Exception {
        String owner = Profiles.register("Ana"), stranger = Profiles.register("Sam");
        String[] friends = new String[11];
        for (int i = 0; i < friends.length; i++) friends[i] = Profiles.register("Friend " + i);
        Profiles.befriend(owner, friends);
        for (String friend : friends) {
            TestUsers.rpc("save_comment", "username", friend, "friendUsername", owner, "comment", "hi from " + friend);
        }

        ProfileDetailActivity screen = Profiles.open(stranger, owner).get();
        View tab = commentsTab(screen);
        RecyclerView list = tab.findViewById(R.id.recyclerview);
        // The last row of page 1 asks for page 2; with all 11 in, the footer row goes.
        AppServer.await(() -> list.getAdapter().getItemCount() == 11);

        assertEquals(app.getString(R.string.comments_count, 11), screen.tabLayout.getTabAt(1).getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.cardYouShouldBeFriend).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.cardLeaveComment).getVisibility());
        View newest = list.getChildAt(0);
        assertEquals("hi from " + friends[10], ((TextView) newest.findViewById(R.id.comment)).getText().toString());

        newest.performClick();
        String opened = new JSONObject(Profiles.awaitStarted(ProfileDetailActivity.class).getStringExtra("data")).getString("username");
        assertEquals(friends[10], opened);

        // the tab's view rebuilt while the tab lives on (as its pager does) holds both pages again
        Fragment comments = commentsFragment(screen);
        screen.getSupportFragmentManager().beginTransaction().detach(comments).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(comments).commitNow();
        RecyclerView rebuilt = comments.getView().findViewById(R.id.recyclerview);
        AppServer.await(() -> rebuilt.getAdapter().getItemCount() == 11);
    }

    @Test
    public void friendSavesAndRemovesACommentButNotABlankOne() throws Exception {
        String owner = Profiles.register("Ana"), friend = Profiles.register("Bea");
        Profiles.befriend(owner, friend);

        ProfileDetailActivity screen = Profiles.open(friend, owner).get();
        View tab = commentsTab(screen);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.cardLeaveComment).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.cardNoComments).getVisibility());
        TextView input = tab.findViewById(R.id.comment);

        input.setText("   ");
        tab.findViewById(R.id.b_save).performClick();
        assertEquals(app.getString(R.string.blankComment), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverCount(friend, owner));

        input.setText("Great friend \uD83D\uDE00");
        tab.findViewById(R.id.b_save).performClick();
        assertEquals(app.getString(R.string.savedComment), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.comments_count, 1), screen.tabLayout.getTabAt(1).getText().toString());
        assertEquals(1, serverCount(friend, owner));

        tab.findViewById(R.id.b_remove).performClick();
        assertEquals(app.getString(R.string.deletedComment), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.comments_count, 0), screen.tabLayout.getTabAt(1).getText().toString());
        assertEquals(0, serverCount(friend, owner));
    }
}
