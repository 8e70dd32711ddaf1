package beltavel.main.service;

import android.content.Intent;
import android.util.Log;

import org.jxmpp.jid.impl.JidCreate;

import api.BackgroundService;
import api.RpcStanza;
import api.XmppConnectionManager;

/**
 * Keeps the one XMPP connection and sends the RPC requests that ServiceLauncher hands over, on the
 * worker thread of BackgroundService.
 */
public class SmackService extends BackgroundService {
    // Connection settings read by XmppConnectionManager each time it builds or logs in a connection.
    public static int connectTimeout = 30000;    // ms
    public static long replyTimeout = 15000;     // ms
    public static boolean useStreamManagement = true;
    public static int resumptionTime = 300;      // s
    public static int pingInterval = 60;         // s

    // Set from Smack's threads: true once authenticated, false when the connection closes or fails.
    private static volatile boolean connected;
    private XmppConnectionManager manager;

    public static void setConnected(boolean isConnected) {
        connected = isConnected;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built on the main thread, because the manager's Handler binds to the constructing looper.
        manager = new XmppConnectionManager(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ".xmpp.connect" and a sticky restart (null intent) only connect.
        if (intent != null && ".xmpp.send".equals(intent.getAction())) {
            RpcStanza stanza = new RpcStanza(intent.getStringExtra("parameters"), intent.getStringExtra("method"));
            // Addressed to the RPC component; Smack accepts the reply only from the JID the IQ went to.
            stanza.setTo(JidCreate.fromOrThrowUnchecked(XmppConnectionManager.rpcComponentJid));
            XmppConnectionManager.pendingRequests.add(stanza);
        }
        runOnWorker(() -> {
            try {
                // A fresh login flushes the queue itself (authenticated); while logged in it is flushed here.
                if (!connected) {
                    manager.connect();
                }
                manager.flushQueue();
            } catch (Exception e) {
                // Requests still in the queue go out after the next login.
                Log.e("SmackService", "smack connect/send failed: " + e.getMessage());
            }
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Closes the session on the worker; quitting the worker still runs what is already posted.
        runOnWorker(() -> {
            if (manager.connection != null) {
                manager.disconnect();
            }
        });
        super.onDestroy();
    }
}
