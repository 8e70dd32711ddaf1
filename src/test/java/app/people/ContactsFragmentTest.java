/*
 * Drives the contacts page of the main tabs against the app's server helper. Each test registers
 * and befriends users by RPC, opens the tabs activity on tab 1, and waits with AppServer.await
 * until the listed names match before touching rows, the selection action bar or the menu. Rows
 * are read through TabsDriver, and names(tabs) is compared against usernames joined by a single
 * space, so two rows read "a b" and an empty list reads "". The controller field keeps the
 * activity controller so a test can deliver search intents to the running activity, and the server
 * is stopped after every test.
 */
package app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import api.AppServer;
import api.TestUsers;
import app.util.AppUtils;
import app.util.EmptyStateFragment;
import app.util.PrefKeys;
import beltavel.main.R;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.main.TabsDriver;
import beltavel.main.profile.ProfileDetailActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
    /**
     * Context used for preferences, string resources, toasts and the record of started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        // Runs after each test, passing or failing, so the server helper is stopped between tests.
        AppServer.stop();
    }

    /**
     * Set by openContactsTab; the search test needs it to deliver new intents, so openContactsTab
     * must run first.
     */
    private ActivityController<PrincipalTabs> controller;

    private PrincipalTabs openContactsTab() {
        // Index 1 is the contacts tab; the same tab's title carries the contacts count checked
        // below.
        controller = TabsDriver.open(1);
        return controller.get();
    }

    private static RecyclerView list(PrincipalTabs tabs) {
        return TabsDriver.list(tabs, ContactsFragment.class);
    }

    private static String names(PrincipalTabs tabs) {
        return TabsDriver.names(list(tabs));
    }


    /** Chat ids of my contacts by username, as the server lists them. */
    private static Map<String, String> chats(String me) throws Exception {
        // Requests page 1 only, then blocks on the getListContacts broadcast whose "list" extra
        // holds the reply as JSON with its rows under "data".
        TestUsers.rpc("getContacts", "username", me, "typeList", "contact", "page", 1);
        JSONArray rows = new JSONObject(AppServer.awaitBroadcast("getListContacts").getStringExtra("list")).getJSONArray("data");
        Map<String, String> chats = new HashMap<>();
        for (int i = 0; i < rows.length(); i++)
            chats.put(rows.getJSONObject(i).getString("person2__user__username"), rows.getJSONObject(i).getString("friend_chat"));
        return chats;
    }

    private static void touch(View view, int action, float x, float y, long downTime) {
        // Down and up share one downTime so the view treats them as one gesture; meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched; it must not be used after this.
        event.recycle();
    }

    /** Presses the row showing this name until the long-press fires. */
    private static void longPress(PrincipalTabs tabs, String name) {
        RecyclerView list = list(tabs);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.username);
            if (shown == null || !shown.getText().toString().equals(name)) continue;
            // The centre of the row in the list's coordinates, since the events go to the list,
            // which routes them to the row.
            float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            touch(list, MotionEvent.ACTION_DOWN, x, y, down);
            // Moves the main looper past the long-press timeout, with 100 ms to spare, while the
            // finger is still down, so the long-press callback fires before the up event.
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
            touch(list, MotionEvent.ACTION_UP, x, y, down);
            // Lets the list handle the up event and any work it posts before the caller asserts.
            ShadowLooper.idleMainLooper();
            return;
        }
        // Reached only when no laid-out row shows this name, so a row scrolled out of view also
        // fails here.
        throw new AssertionError(name + " is not listed");
    }

    @Test
    public void contactRowShowsPreviewAndBadgeAndOpensChatAndProfile() throws Exception {
        String me = TestUsers.logIn();
        String friend = TestUsers.register();
        TestUsers.befriend(me, friend);
        // The new friend is my only contact, so row 0 of page 1 holds our chat.
        TestUsers.rpc("getContacts", "username", me, "typeList", "contact", "page", 1);
        String chat = new JSONObject(AppServer.awaitBroadcast("getListContacts").getStringExtra("list"))
                .getJSONArray("data").getJSONObject(0).getString("friend_chat");
        // The friend sends a type-1 message into the chat; the row is then expected to show the
        // new-message badge.
        TestUsers.rpc("send_msg", "username", friend, "idChat", chat, "type_message", 1, "text_msg", "aGk=");
        // The preview text is read from the lastMsgKey preferences keyed by chat id; commit writes
        // it synchronously, before the tab opens.
        app.getSharedPreferences(PrefKeys.lastMsgKey, Context.MODE_PRIVATE).edit().putString(chat, "hi").commit();

        PrincipalTabs tabs = openContactsTab();
        AppServer.await(() -> names(tabs).equals(friend));
        View row = list(tabs).getChildAt(0);
        assertEquals("hi", ((TextView) row.findViewById(R.id.msg)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.newMsg).getVisibility());
        // Tab 1's title carries the number of contacts, here 1.
        assertEquals(app.getString(R.string.contacts_count, 1), tabs.tabLayout.getTabAt(1).getText().toString());

        while (shadowOf(app).getNextStartedActivity() != null) ;
        row.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(chat, open.getStringExtra("idChat"));

        row.findViewById(R.id.img).performClick();
        Intent[] profile = new Intent[1];
        // The profile opens after an asynchronous step, so the test polls; the one-element array
        // lets the lambda hand the intent out.
        AppServer.await(() -> (profile[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ProfileDetailActivity.class.getName(), profile[0].getComponent().getClassName());
        // The profile screen receives the friend as JSON in the "data" extra.
        assertEquals(friend, new JSONObject(profile[0].getStringExtra("data")).getString("username"));
    }

    @Test
    public void selectedContactMovesToFriendsList() {
        String me = TestUsers.logIn();
        String friend = TestUsers.register();
        TestUsers.befriend(me, friend);
        PrincipalTabs tabs = openContactsTab();
        AppServer.await(() -> names(tabs).equals(friend));

        // A long press enters selection mode, which swaps a custom view into the action bar.
        longPress(tabs, friend);
        View bar = tabs.getSupportActionBar().getCustomView();
        assertEquals("1", ((TextView) bar.findViewById(R.id.counterSelections)).getText().toString());
        bar.findViewById(R.id.moveSelected).performClick();
        ShadowLooper.idleMainLooper();
        // An empty string means no rows are listed any more.
        assertEquals("", names(tabs));
        assertEquals(app.getString(R.string.peopleChangedList), ShadowToast.getTextOfLatestToast());
        // The tab title follows the change at once: zero contacts.
        assertEquals(app.getString(R.string.contacts_count, 0), tabs.tabLayout.getTabAt(1).getText().toString());

        // changeList switches the page to the friends list, where the moved user shows up and the
        // tab title turns into the friends count.
        TabsDriver.menu(tabs, R.id.changeList);
        AppServer.await(() -> names(tabs).equals(friend));
        assertEquals(app.getString(R.string.friends_count, 1), tabs.tabLayout.getTabAt(1).getText().toString());
    }

    @Test
    public void blockAndDeleteAllLeaveTheEmptyPage() throws Exception {
        String me = TestUsers.logIn();
        String bad = TestUsers.register(), other = TestUsers.register();
        TestUsers.befriend(me, bad);
        TestUsers.befriend(me, other);
        PrincipalTabs tabs = openContactsTab();
        // Both users are listed, the later-befriended one first.
        AppServer.await(() -> names(tabs).equals(other + " " + bad));

        longPress(tabs, bad);
        tabs.getSupportActionBar().getCustomView().findViewById(R.id.blockSelected).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(other, names(tabs));
        // The toast uses the plural text for one blocked user.
        assertEquals(app.getResources().getQuantityText(R.plurals.usersWasBlocked, 1), ShadowToast.getTextOfLatestToast());

        // removeAll asks for confirmation in an AlertDialog; the positive button confirms it.
        TabsDriver.menu(tabs, R.id.removeAll);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", names(tabs));

        // The server holds nobody any more: a reload swaps in the empty page.
        TabsDriver.pullToRefresh(tabs, ContactsFragment.class);
        // The empty page replaces ContactsFragment asynchronously after the reload reply, so the
        // test waits for it.
        AppServer.await(() -> tabs.findFragment(EmptyStateFragment.class) != null);
        TextView msg = tabs.findFragment(EmptyStateFragment.class).getView().findViewById(R.id.msg);
        assertEquals(app.getString(R.string.empty_contacts), msg.getText().toString());
    }

    @Test
    public void searchFiltersTheListAndAnEmptyResultKeepsThePage() {
        String me = TestUsers.logIn();
        String wanted = TestUsers.register(), other = TestUsers.register();
        TestUsers.befriend(me, wanted);
        TestUsers.befriend(me, other);
        PrincipalTabs tabs = openContactsTab();
        AppServer.await(() -> names(tabs).equals(other + " " + wanted));

        // An ACTION_SEARCH intent with a query is delivered to the running activity, as a search
        // widget would send it.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, wanted));
        AppServer.await(() -> names(tabs).equals(wanted));

        // Back leaves the search and the full list returns.
        tabs.onBackPressed();
        AppServer.await(() -> names(tabs).equals(other + " " + wanted));

        // Prefixing "nobody" to a registered name gives a query that no listed user matches.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nobody" + wanted));
        // Waits for the reply broadcast, then idles so the page applies it; unlike an empty
        // reload, an empty search keeps ContactsFragment in place.
        AppServer.awaitBroadcast("getListContacts");
        ShadowLooper.idleMainLooper();
        assertEquals("", names(tabs));
        assertTrue(tabs.findFragment(ContactsFragment.class) != null);
    }

    @Test
    public void orderMenuAndNewMessageBroadcastReorderTheRows() throws Exception {
        String me = TestUsers.logIn();
        String writer = TestUsers.register(), quiet = TestUsers.register();
        TestUsers.befriend(me, writer);
        TestUsers.befriend(me, quiet);
        // Reads chat ids per contact so messages can go into a chosen chat.
        Map<String, String> chats = chats(me);
        TestUsers.rpc("send_msg", "username", writer, "idChat", chats.get(writer), "type_message", 1, "text_msg", "aGk=");
        TestUsers.rpc("send_msg", "username", me, "idChat", chats.get(quiet), "type_message", 1, "text_msg", "aGk=");
        PrincipalTabs tabs = openContactsTab();
        // In the default order writer comes first.
        AppServer.await(() -> names(tabs).equals(writer + " " + quiet));

        TabsDriver.menu(tabs, R.id.byLastUpdate);
        // Ordered by last update, quiet comes first, since its chat had the later message.
        AppServer.await(() -> names(tabs).equals(quiet + " " + writer));

        // Reports an update for writer's chat as a local event; afterwards writer is on top again
        // and its badge is hidden.
        AppUtils.notifyChatsListUpdate(chats.get(writer), true, false, app);
        ShadowLooper.idleMainLooper();
        assertEquals(writer + " " + quiet, names(tabs));
        assertEquals(View.GONE, list(tabs).getChildAt(0).findViewById(R.id.newMsg).getVisibility());
    }

    @Test
    public void rebuiltListStartsAgainFromTheFirstPage() {
        String me = TestUsers.logIn();
        // Twenty-one contacts are enough for the list to load a second page; waiting for more than
        // 20 items marks the first page as loaded.
        for (int i = 0; i < 21; i++) TestUsers.befriend(me, TestUsers.register());
        PrincipalTabs tabs = openContactsTab();
        AppServer.await(() -> list(tabs).getAdapter().getItemCount() > 20);
        int firstPage = list(tabs).getAdapter().getItemCount();
        // scrolled to the end, the list asks for the second page
        list(tabs).scrollToPosition(firstPage - 1);
        AppServer.await(() -> list(tabs).getAdapter().getItemCount() > firstPage);

        // its view rebuilt while the page lives on (as the pager does) lists the first page again
        Fragment contacts = tabs.findFragment(ContactsFragment.class);
        // Detaching destroys the fragment's view while the same fragment instance stays in the
        // manager; commitNow runs each step at once, in order.
        tabs.getSupportFragmentManager().beginTransaction().detach(contacts).commitNow();
        tabs.getSupportFragmentManager().beginTransaction().attach(contacts).commitNow();
        // After the view is rebuilt the list must hold exactly the first page's item count again.
        AppServer.await(() -> list(tabs).getAdapter().getItemCount() == firstPage);
    }
}
