/*
 * Drives the invitations page, tab 2 of the main tabs, against the server helper. Invitations are
 * made by RPC, and the tests send a "newInvAdded" local broadcast so that the open page reloads,
 * then wait for names, toasts or reply broadcasts before asserting. The tests cover accepting,
 * blocking, declining all, search, the ordering dialog shown to the user named admin, and the
 * native ad row. Teardown clears the BillingManager subscription flag as well as stopping the
 * server, because the ad test sets that flag.
 */
package app.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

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

import api.AppServer;
import api.TestUsers;
import app.util.EmptyStateFragment;
import beltavel.google.android.ads.nativetemplates.TemplateView;
import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.main.TabsDriver;
import billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class InvitationsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        // Reset here, so a failing ad test can't leave the account subscribed for later tests.
        BillingManager.setSubscribed(false);
        AppServer.stop();
    }

    private static String names(PrincipalTabs tabs) {
        return TabsDriver.names(TabsDriver.list(tabs, InvitationsFragment.class));
    }

    /**
     * Looks only at rows that are laid out; a row scrolled away is reported as not listed.
     */
    private static View row(PrincipalTabs tabs, String name) {
        RecyclerView list = TabsDriver.list(tabs, InvitationsFragment.class);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(R.id.username);
            if (shown != null && shown.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }

    private String invitationsTab(PrincipalTabs tabs) {
        // Tab 2's title carries the invitations count.
        return tabs.tabLayout.getTabAt(2).getText().toString();
    }

    @Test
    public void newInvitationIsListedAndAcceptingItMakesAContact() {
        String me = TestUsers.logIn();
        String inviter = TestUsers.register();
        PrincipalTabs tabs = TabsDriver.open(2).get();
        // With no invitations the page is the empty state, and for a user other than admin the
        // filter item is hidden.
        AppServer.await(() -> tabs.findFragment(EmptyStateFragment.class) != null);
        assertFalse(tabs.toolbar.getMenu().findItem(R.id.filterInvitations).isVisible());

        TestUsers.invite(inviter, me);
        // The test sends the reload signal itself after the invitation exists, so the open page
        // asks the server again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("newInvAdded"));
        // Moves the main looper a second ahead so delayed work started by the broadcast runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AppServer.await(() -> names(tabs).equals(inviter));
        assertEquals(app.getString(R.string.invitations_count, 1), invitationsTab(tabs));

        // Accepting is bound to a long click on the accept button.
        row(tabs, inviter).findViewById(R.id.acceptButton).performLongClick();
        assertEquals(app.getString(R.string.acceptedFriend), ShadowToast.getTextOfLatestToast());
        // The tab count drops to zero at once, before the row leaves the list.
        assertEquals(app.getString(R.string.invitations_count, 0), invitationsTab(tabs));
        // Lets the removal of the row finish before the list is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", names(tabs));
        // The contacts page leaves its empty state and lists the new contact.
        AppServer.await(() -> tabs.findFragment(ContactsFragment.class) != null
                && TabsDriver.names(TabsDriver.list(tabs, ContactsFragment.class)).equals(inviter));
        // that page swap keeps the count the invitations set on their tab
        assertEquals(app.getString(R.string.invitations_count, 0), invitationsTab(tabs));
    }

    @Test
    public void blockingOneAndDecliningAllEmptyTheInvitations() throws Exception {
        String me = TestUsers.logIn();
        String pest = TestUsers.register(), other = TestUsers.register();
        TestUsers.invite(pest, me);
        TestUsers.invite(other, me);
        PrincipalTabs tabs = TabsDriver.open(2).get();
        // The later invitation is listed first.
        AppServer.await(() -> names(tabs).equals(other + " " + pest));

        // Blocking is also a long click, on the block button of that row.
        row(tabs, pest).findViewById(R.id.BlockButton).performLongClick();
        ShadowLooper.idleMainLooper();
        assertEquals(other, names(tabs));
        assertEquals(app.getResources().getQuantityText(R.plurals.usersWasBlocked, 1), ShadowToast.getTextOfLatestToast());

        // declineInvitations asks for confirmation; the positive button declines every invitation.
        TabsDriver.menu(tabs, R.id.declineInvitations);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", names(tabs));
        assertEquals(app.getString(R.string.invitations_count, 0), invitationsTab(tabs));

        // A refresh after declining all still lists nobody; the test waits for the reply, then
        // idles so the page applies it.
        TabsDriver.pullToRefresh(tabs, InvitationsFragment.class);
        AppServer.awaitBroadcast("getListInvitations");
        ShadowLooper.idleMainLooper();
        assertEquals("", names(tabs));
    }

    @Test
    public void searchFiltersInvitationsAndAnEmptyResultIsToasted() {
        String me = TestUsers.logIn();
        String wanted = TestUsers.register(), other = TestUsers.register();
        TestUsers.invite(wanted, me);
        TestUsers.invite(other, me);
        ActivityController<PrincipalTabs> controller = TabsDriver.open(2);
        PrincipalTabs tabs = controller.get();
        AppServer.await(() -> names(tabs).equals(other + " " + wanted));

        // Search is delivered as a new ACTION_SEARCH intent to the running activity.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, wanted));
        AppServer.await(() -> names(tabs).equals(wanted));
        // an invitation arriving meanwhile keeps the list to the search
        TestUsers.invite(TestUsers.register(), me);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("newInvAdded"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Waiting for the reload reply shows the page did ask again, yet it still lists only the
        // searched name.
        AppServer.awaitBroadcast("getListInvitations");
        ShadowLooper.idleMainLooper();
        assertEquals(wanted, names(tabs));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "nobody" + wanted));
        // A search with no match is answered by a toast rather than the empty page, and the list
        // is left empty.
        AppServer.await(() -> app.getString(R.string.peopleSearchEmpty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", names(tabs));
    }

    @Test
    public void adminOrdersInvitationsByLastConnection() throws Exception {
        // The filter item is shown for the user named admin, so this name is stored before the
        // tabs open.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("usernameUser", "admin").commit();
        PrincipalTabs tabs = TabsDriver.open(2).get();
        ShadowLooper.idleMainLooper();
        assertTrue(tabs.toolbar.getMenu().findItem(R.id.filterInvitations).isVisible());

        TabsDriver.menu(tabs, R.id.filterInvitations);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.byLastConnInv).performClick();
        while (shadowOf(app).getNextStartedService() != null) ;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Requests go out as started services whose extras hold the RPC method and its JSON
        // parameters.
        Intent reload = shadowOf(app).getNextStartedService();
        assertEquals("getRequests", reload.getStringExtra("method"));
        assertEquals("by_last_conn", new JSONObject(reload.getStringExtra("parameters")).getString("orderBy"));
    }

    /** Row 0 holds the sample unit's test ad unless the account is subscribed. */
    @Test
    public void nativeAdRowShowsOnlyWhileTheOfferApplies() {
        BillingManager.setSubscribed(true);
        PrincipalTabs subscribed = TabsDriver.open(2).get();
        ShadowLooper.idleMainLooper();
        // A height of 0 collapses row 0, so no ad is seen by a subscribed account.
        assertEquals(0, adTemplate(subscribed).getLayoutParams().height);

        BillingManager.setSubscribed(false);
        PrincipalTabs unpaid = TabsDriver.open(2).get();
        ShadowLooper.idleMainLooper();
        TemplateView ad = adTemplate(unpaid);
        // For an account that isn't subscribed the ad row takes its content height and shows the
        // test ad's text in its first child.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ad.getLayoutParams().height);
        assertEquals("Test Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    private static TemplateView adTemplate(PrincipalTabs tabs) {
        // Row 0 of the invitations list holds the ad template.
        return TabsDriver.list(tabs, InvitationsFragment.class).getChildAt(0).findViewById(R.id.my_template);
    }
}
