/*
 * Tests the application-wide network receiver and the subscription offer. network() sets or clears
 * the shadow active network, broadcasts the connectivity change and idles the main looper for one
 * second so the receiver runs. shows() searches a view tree for a visible TextView with exactly
 * the given text, which is how snackbars on the current activity are detected. The offer tests
 * call AppUtils.showSubscriptionDialog on a SettingsActivity and read the dialog, the logs and the
 * isSuscribedChat preference. The subscribed flag in BillingManager is reset after each test so it
 * cannot carry over into the next one.
 */
package beltavel.main.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

import app.util.AppUtils;
import beltavel.main.R;
import billing.BillingManager;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void unpaid() {
        BillingManager.setSubscribed(false);
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Up reports a connected Wi-Fi network; down clears the active network, which reads as no
        // connectivity.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling for one second also runs delayed messages that fall due within that second, not
        // only those already queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static boolean shows(View view, String text) {
        // isShown requires the view and every one of its ancestors to be visible, so hidden text
        // does not count.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The walk is depth-first over the children and returns at the first match; when nothing
        // matches it visits every view once.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void networkChangesShowSnackbarsAndReconnect() {
        // Before any screen: nothing is shown or started, but the drop is remembered.
        network(false);
        network(true);
        // No service is started while no activity is showing.
        assertNull(shadowOf(app).getNextStartedService());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Because a drop was seen earlier, this connect shows againInternet;
        // firstConnectShowsNoReconnectedSnackbar shows that without a drop it does not.
        network(true);
        Intent started = shadowOf(app).getNextStartedService();
        // Once an activity is showing, a connection starts the XMPP connect service.
        assertEquals(".xmpp.connect", started.getAction());
        assertTrue(shows(root, app.getString(R.string.againInternet)));

        network(false);
        assertTrue(shows(root, app.getString(R.string.noInternet)));
        // Losing the network shows noInternet but starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void firstConnectShowsNoReconnectedSnackbar() {
        View root = Robolectric.buildActivity(SettingsActivity.class).setup().get().getWindow().getDecorView();
        network(true);
        assertEquals(".xmpp.connect", shadowOf(app).getNextStartedService().getAction());
        // Without an earlier drop, the first connection starts the service but shows no
        // back-online snackbar.
        assertFalse(shows(root, app.getString(R.string.againInternet)));
    }

    @Test
    public void offerShowsPriceAndAgreeStartsUnpaidPurchase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("nameUser", "Alice").apply();
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The call returns false for an unsubscribed user while it puts up the offer;
        // subscribedUserGetsNoOffer shows it returns true for a subscribed one.
        assertFalse(AppUtils.showSubscriptionDialog(true, activity));
        // The dialog is shown through the main looper, so it can only be read after idling.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is passed as the assertion text, so a failure shows what the dialog actually
        // said.
        assertTrue(message, message.contains("Alice") && message.contains(BillingManager.SUBSCRIPTION_PRICE));

        // The log is cleared first so the check below sees only what the positive button caused.
        ShadowLog.clear();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Agreeing logs under the MainApplication tag, but the purchase does not complete, so the
        // user is still treated as unsubscribed.
        assertFalse(ShadowLog.getLogsForTag("MainApplication").isEmpty());
        assertFalse(AppUtils.showSubscriptionDialog(false, activity));
        // With a default of true, this passes only if the key was written as false.
        assertFalse(prefs.getBoolean("isSuscribedChat", true));
    }

    @Test
    public void subscribedUserGetsNoOffer() {
        BillingManager.setSubscribed(true);
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(AppUtils.showSubscriptionDialog(true, activity));
        assertNull(ShadowDialog.getLatestDialog());
        // With a default of false, this passes only if the call wrote the key as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isSuscribedChat", false));
    }
}
