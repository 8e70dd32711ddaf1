package app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.AppServer;
import api.TestUsers;
import app.util.PrefKeys;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.ProfileDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private PrincipalTabs openContactsTab() {
        return Robolectric.buildActivity(PrincipalTabs.class, new Intent(app, PrincipalTabs.class).putExtra("mCurPosition", 1))
                .setup().get();
    }

    private static RecyclerView list(PrincipalTabs tabs) {
        return tabs.findFragment(ContactsFragment.class).getView().findViewById(R.id.recyclerview);
    }

    /** The data rows' shown names (the footer has no name). */
    private static String names(PrincipalTabs tabs) {
        StringBuilder b = new StringBuilder();
        RecyclerView list = list(tabs);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.username);
            if (name != null) b.append(name.getText()).append(' ');
        }
        return b.toString().trim();
    }

    private static void drainStartedActivities(Application app) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @Test
    public void contactRowShowsPreviewAndBadgeAndOpensChatAndProfile() throws Exception {
        String me = TestUsers.logIn();
        String friend = TestUsers.register();
        TestUsers.befriend(me, friend);
        TestUsers.rpc("getContacts", "username", me, "typeList", "contact", "page", 1);
        String chat = new JSONObject(AppServer.awaitBroadcast("getListContacts").getStringExtra("list"))
                .getJSONArray("data").getJSONObject(0).getString("friend_chat");
        TestUsers.rpc("send_msg", "username", friend, "idChat", chat, "type_message", 1, "text_msg", "aGk=");
        app.getSharedPreferences(PrefKeys.lastMsgKey, Context.MODE_PRIVATE).edit().putString(chat, "hi").commit();

        PrincipalTabs tabs = openContactsTab();
        AppServer.await(() -> names(tabs).equals(friend));
        View row = list(tabs).getChildAt(0);
        assertEquals("hi", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.newMsg).getVisibility());
        assertEquals(app.getString(R.string.contacts_count, 1), tabs.tabLayout.getTabAt(1).getText().toString());

        drainStartedActivities(app);
        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat, open.getStringExtra("idChat"));

        row.findViewById(R.id.img).performClick();
        Intent[] profile = new Intent[1];
        AppServer.await(() -> (profile[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ProfileDetailActivity.class.getName(), profile[0].getComponent().getClassName());
        assertEquals(friend, new JSONObject(profile[0].getStringExtra("data")).getString("username"));
    }
}
