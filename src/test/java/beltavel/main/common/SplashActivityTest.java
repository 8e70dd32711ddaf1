/*
 * Drives the splash screen under Robolectric from a state with no active network. The shadow
 * ConnectivityManager reports no network, so the splash shows its no-connection view and starts no
 * service. The test then restores the saved NetworkInfo and broadcasts CONNECTIVITY_ACTION, which
 * lets the application's receiver switch the splash to its progress view. Finally it polls through
 * AppServer until the next started activity is MainActivity, carrying the tab position that was
 * passed in. AppServer.stop runs after each test.
 */
package beltavel.main.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import api.AppServer;
import beltavel.main.R;
import beltavel.main.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        // Runs after each test, pass or fail, so the next test starts with AppServer stopped.
        AppServer.stop();
    }

    @Test
    public void offlineStartWaitsForTheNetworkThenConnectsAndHandsOnTheTab() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is saved before it is cleared so it can be restored unchanged
        // later; while it is null the splash sees the device as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        connectivity.setActiveNetworkInfo(null);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(app, SplashActivity.class).putExtra("mCurPosition", 2)).setup().get();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashNoConnection).getVisibility());
        // While offline the splash must not start any service.
        assertNull(shadowOf(app).peekNextStartedService());

        // The network comes back: MainApplication's receiver switches the splash to loading.
        connectivity.setActiveNetworkInfo(network);
        // The broadcast is not delivered until the main looper is idled, which is why
        // idleMainLooper follows it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splashProgress).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splashNoConnection).getVisibility());

        // Handed on once the connection is authenticated, before the fallback delay.
        Intent[] next = new Intent[1];
        // Each peeked intent is stored in the one-element array so the value found inside
        // AppServer.await can be read after it returns; peek leaves the intent in the queue.
        AppServer.await(() -> (next[0] = shadowOf(app).peekNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // The default 0 differs from the 2 passed in, so a dropped extra fails here.
        assertEquals(2, next[0].getIntExtra("mCurPosition", 0));
    }
}
