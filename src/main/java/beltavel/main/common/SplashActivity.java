package beltavel.main.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import api.ServiceLauncher;

import app.util.AppUtils;

import beltavel.main.R;
import beltavel.main.main.MainActivity;

/**
 * Launcher screen. It starts the XMPP connection itself (MainApplication does not while this
 * screen is current) and hands on to MainActivity once the connection is authenticated
 * (".xmpp.connected"), or after MAX_WAIT_MS so an offline start still reaches the app.
 */
public class SplashActivity extends AppCompatActivity {
    private static final long MAX_WAIT_MS = 3000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean handedOn = false;
    private View progress;
    private View noConnection;

    private final Runnable handOnRunnable = new Runnable() {
        @Override
        public void run() {
            openMain();
        }
    };

    private final BroadcastReceiver connectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            openMain();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        progress = findViewById(R.id.splashProgress);
        noConnection = findViewById(R.id.splashNoConnection);
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedReceiver, new IntentFilter(".xmpp.connected"));

        if (AppUtils.isNetworkAvailable(this)) {
            showLoading();
        } else {
            progress.setVisibility(View.GONE);
            noConnection.setVisibility(View.VISIBLE);
        }
        handler.postDelayed(handOnRunnable, MAX_WAIT_MS);
    }

    /**
     * Switches to the loading state and starts the connection. Also called by MainApplication
     * when the network comes back while this screen is current.
     */
    public void showLoading() {
        noConnection.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        ServiceLauncher.startConnection(this);
    }

    /** Opens MainActivity once, passing on the tab position this screen was started with. */
    private void openMain() {
        if (handedOn) return;
        handedOn = true;
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtra("mCurPosition", getIntent().getExtras().getInt("mCurPosition"));
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(handOnRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);
        super.onDestroy();
    }
}
