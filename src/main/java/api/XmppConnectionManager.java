/*
 * Owns one Smack TCP connection to an XMPP server and uses it to send RPC requests and dispatch
 * their replies. connect builds the connection on first use, with TLS trusting a bundled
 * certificate and fixed-delay reconnection, then connects and logs in. sendRequest puts RpcStanza
 * objects on a static queue that flushQueue drains only while the session is authenticated, and
 * the authenticated callback drains it again after each login. Each reply reaches handleResponse
 * through stanzaListener. handleResponse reads the JSON payload and then opens an activity, sends
 * a local broadcast or posts a toast to the main thread. Connection state is reported to
 * SmackService.
 */
package api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.alerts.AlertCreateAnotherAccount;
import beltavel.main.main.PrincipalTabs;
import beltavel.main.profile.EditProfileActivity;
import beltavel.main.profile.ProfileDetailActivity;
import beltavel.main.service.SmackService;

/**
 * Registered with the connection and its reconnection manager in buildConnection, and with the
 * ping manager in connect.
 */
public class XmppConnectionManager implements ConnectionListener, ReconnectionListener, PingFailedListener {

    private String accountUser = "YOUR_XMPP_USER";
    private String accountPassword = "YOUR_XMPP_PASSWORD";
    private String xmppDomain = "chat.example";
    /**
     * The xmpp.server system property can override the host address; it is resolved in
     * buildConnection, while the XMPP domain is set separately.
     */
    private String serverAddress = System.getProperty("xmpp.server", "203.0.113.10");
    private Context context;
    public XMPPTCPConnection connection;
    /**
     * Bound to the looper of the thread that constructs the manager; toasts and the retry loop in
     * connectionClosedOnError run on that thread.
     */
    private Handler mainHandler = new Handler();
    public static String rpcComponentJid = "rcp.chat.example";
    /**
     * Static, so requests queued through any instance wait until some authenticated connection
     * flushes them; a concurrent queue lets sendRequest and the Smack authenticated callback use
     * it from different threads.
     */
    public static ConcurrentLinkedQueue<RpcStanza> pendingRequests;
    private String username;
    private SharedPreferences preferences;
    /**
     * Username of the profile last opened from a get_info_profile reply, compared to drop repeated
     * opens.
     */
    public static String lastUsername = "";


    /**
     * Passed as the reply callback for every sent request; only replies that RpcProvider parsed
     * into RpcStanza are handled, and any other stanza is ignored.
     */
    private StanzaListener stanzaListener = new StanzaListener() {
        @Override
        public void processStanza(Stanza stanza) {
            if (stanza instanceof RpcStanza) {
                handleResponse((RpcStanza) stanza);
            }
        }
    };

    static {
        pendingRequests = new ConcurrentLinkedQueue<>();
    }

    public XmppConnectionManager(Context context) {
        // Global Smack settings, with a default reply timeout of 15000 ms; buildConnection later
        // sets this connection's own reply timeout from SmackService.
        SmackConfiguration.DEBUG = false;
        SmackConfiguration.setDefaultReplyTimeout(15000);
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Without this registration, replies would not arrive as RpcStanza and stanzaListener
        // would skip them.
        ProviderManager.addIQProvider("query", "jabber:iq:rpc", new RpcProvider());
    }

    private void buildConnection() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored username becomes the XMPP resource, so every app user logs in under the one
        // fixed account but with a separate resource; with no stored name the resource is
        // anonymous.
        username = sharedPreferences.getString("usernameUser", "anonymous");

        // Name resolution happens here, so connect makes blocking network calls both here and in
        // connection.connect.
        InetAddress addr = InetAddress.getByName(serverAddress);

        // Giving a host address makes Smack connect to that address instead of looking up the
        // domain; the timeouts and stream settings come from SmackService.
        XMPPTCPConnectionConfiguration.Builder builder
                = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(accountUser, accountPassword)
                .setXmppDomain(xmppDomain)
                .setSendPresence(false)
                .setHostAddress(addr)
                .setResource(username)
                .setConnectTimeout(SmackService.connectTimeout);

        // Server certificates are checked against the trust manager from createSslContext, not the
        // system trust store.
        builder.setCustomSSLContext(createSslContext(context));
        connection = new XMPPTCPConnection(builder.build());
        connection.setReplyTimeout(SmackService.replyTimeout);
        connection.setUseStreamManagement(SmackService.useStreamManagement);
        // Resumption is turned on or off together with stream management.
        connection.setUseStreamManagementResumption(SmackService.useStreamManagement);
        connection.setPreferredResumptionTime(SmackService.resumptionTime);
        ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.addReconnectionListener(this);
        // Unexpected drops are retried every 2 seconds; attempts are reported through
        // reconnectingIn and failures through reconnectionFailed.
        reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        reconnectionManager.setFixedDelay(2);
        connection.addConnectionListener(this);
    }


    /**
     * Builds a TLS context whose one trust anchor is ejabberd_cert.pem from the app assets, loaded
     * into an in-memory keystore that backs the trust manager factory. It throws if the asset is
     * missing or is not an X.509 certificate.
     */
    private SSLContext createSslContext(Context context) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = context.getAssets().open("ejabberd_cert.pem");
        Certificate ca = cf.generateCertificate(new BufferedInputStream(caInput));
        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // load(null, null) initializes an empty keystore; entries cannot be added to a keystore
        // that was never loaded.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // No key managers are given, so the client presents no certificate; a null random source
        // selects the default one.
        sslContext.init(null, tmf.getTrustManagers(), null);
        return sslContext;
    }

    /**
     * Only replies of type result are acted on. A result with type response is routed on
     * response.command, and a result with type error is routed on the top-level error field.
     * Example: {"type":"response","response":{"command":"get_comments",...}} re-serializes the
     * inner response object and broadcasts it on getListComments under the extra list. Unknown
     * types, commands and error codes fall through with no effect.
     */
    private void handleResponse(RpcStanza rpcStanza) {
        if (rpcStanza.getType() == IQ.Type.result) {
            // Each toMap call parses the JSON parameter again.
            String responseType = (String) rpcStanza.toMap().get("type");
            switch (responseType) {
                case "response":
                    Map<String, Object> responseData = (Map<String, Object>) rpcStanza.toMap().get("response");
                    // The response object is turned back into JSON text so it can travel as a
                    // String extra.
                    String jsonResponse = new JSONObject(responseData).toString();
                    String command = (String) responseData.get("command");

                    switch (command) {
                        case "check_login":
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("isLogged",true);
                            editor.apply();
                            Intent intent = new Intent(context, PrincipalTabs.class);
                            // NEW_TASK is required when starting from a non-activity context, and
                            // CLEAR_TASK removes the existing task's activities so Back does not
                            // return to the login screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            break;
                        // registerAndDelete and register act the same way: they mark the user
                        // logged in and open the first profile edit in a cleared task.
                        case "registerAndDelete":
                            SharedPreferences.Editor editor2 = preferences.edit();
                            editor2.putBoolean("isLogged",true);
                            editor2.apply();
                            Intent intent2 = new Intent(context, EditProfileActivity.class);
                            intent2.putExtra("isFirstEdit", true);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent2);
                            break;
                        case "register":
                            SharedPreferences.Editor editor3 = preferences.edit();
                            editor3.putBoolean("isLogged",true);
                            editor3.apply();
                            Intent intent3 = new Intent(context, EditProfileActivity.class);
                            intent3.putExtra("isFirstEdit", true);
                            intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent3);
                            break;

                        case "get_info_profile":
                            Intent intent1 = new Intent(context, ProfileDetailActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent1.putExtra("isAccountProfile",false);
                            // The whole response object, not only the profile fields, is passed as
                            // data.
                            intent1.putExtra("data", jsonResponse);
                            boolean alreadyOpen = false;
                            try {
                                // A missing username throws JSONException, alreadyOpen stays false and
                                // the profile screen still opens.
                                JSONObject jsonObject = new JSONObject(responseData);
                                String username = jsonObject.getString("username");
                                // A second response for the same username opens nothing while
                                // that profile is shown; ProfileDetailActivity clears lastUsername
                                // when it is destroyed.
                                if(lastUsername.equals(username)){
                                    alreadyOpen = true;
                                }else{
                                    lastUsername = username;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(!alreadyOpen){
                                context.startActivity(intent1);
                            }
                            break;

                        case "get_info_account":
                            // Delivered only to receivers registered locally for getInfoAccount;
                            // if none is registered, nothing is shown.
                            Intent intent0 = new Intent("getInfoAccount");
                            intent0.putExtra("info",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent0);
                            break;

                        // filter_blocked_users, getMembers and getBlockedPeople share the
                        // getListPeople action and the list extra, so a receiver can tell them
                        // apart only by content.
                        case "filter_blocked_users":
                            Intent intentFilterBlocked = new Intent("getListPeople");
                            intentFilterBlocked.putExtra("list",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentFilterBlocked);
                            break;

                        case "get_comments":
                            Intent intentGetComments = new Intent("getListComments");
                            intentGetComments.putExtra("list",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentGetComments);
                            break;

                        case "getContacts":
                            Intent getContacts = new Intent("getListContacts");
                            getContacts.putExtra("list", jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(getContacts);
                            break;
                        case "getRequests":
                            Intent getRequests = new Intent("getListInvitations");
                            getRequests.putExtra("list", jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(getRequests);
                            break;
                        case "getMembers":
                            Intent getMembers = new Intent("getListPeople");
                            getMembers.putExtra("list",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(getMembers);
                            break;
                        case "getBlockedPeople":
                            Intent intentBlockedPeople = new Intent("getListPeople");
                            intentBlockedPeople.putExtra("list",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentBlockedPeople);
                            break;
                        case "get_messages_chat":
                            Intent intentGetMessages= new Intent("getListMsgs");
                            intentGetMessages.putExtra("list",jsonResponse);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intentGetMessages);
                            break;
                        case "device_repeated":
                            // A device already tied to an account opens AlertCreateAnotherAccount
                            // with the full response.
                            Intent intent5 = new Intent(context, AlertCreateAnotherAccount.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent5.putExtra("data", jsonResponse);
                            context.startActivity(intent5);
                            break;
                        default:
                            break;
                    }

                    break;
                case "error":
                    // Error replies carry their reason in the error field next to type, not inside
                    // a response object.
                    String errorType = (String) rpcStanza.toMap().get("error");
                    switch (errorType) {
                        case "username_repeated":
                            // username_repeated and not_registered both open the Alert activity
                            // with a localized title and message; only the message string differs.
                            String message = context.getResources().getString(R.string.name_repeated);

                            Intent intent4 = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String title = context.getResources().getString(R.string.notification);
                            intent4.putExtra("message", message);
                            intent4.putExtra("title", title);
                            context.startActivity(intent4);
                            break;
                        case "not_registered":
                            String message2 = context.getResources().getString(R.string.pass_user_incorr);

                            Intent intent2 = new Intent(context, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String title2 = context.getResources().getString(R.string.notification);
                            intent2.putExtra("message", message2);
                            intent2.putExtra("title", title2);
                            context.startActivity(intent2);
                            break;
                        case "deleted_account":
                            // Toasts are posted to mainHandler because handleResponse runs on a
                            // Smack callback thread.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.deleted_account), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "banned":
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.banned), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "not_longer_friends":
                            // Also tells the chat screen through getListMsgs, with the literal
                            // text not_longer_friends in place of a JSON list.
                            Intent intent3 = new Intent("getListMsgs");
                            intent3.putExtra("list","not_longer_friends");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent3);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.notLongerFriends), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        case "user_doesnt_exist":
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(context, context.getResources().getString(R.string.userDoesntExist), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        } else if (rpcStanza.getType() == IQ.Type.error) {
            //response stanza has an error
        }
    }

    /**
     * Nothing is done on socket connect; state changes only once login completes.
     */
    @Override
    public void connected(XMPPConnection connection) {

    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        // Runs after both fresh and resumed logins. It marks the service connected, broadcasts
        // .xmpp.connected and sends every request queued while offline. If a send throws, the
        // error is only logged, and requests not yet polled stay queued for the next flush.
        SmackService.setConnected(true);
        try {
            Intent intent = new Intent(".xmpp.connected");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            flushQueue();
            Log.e("XmppConnectionManager", "smack authenticated !!!!!!!!!!! ");
        } catch (Exception e) {
            Log.e("XmppConnectionManager", "smack authenticated !!!!!!!!!!! " + e.getMessage());
        }
    }

    @Override
    public void connectionClosed() {
        // A clean close, including one from disconnect(), only clears the flag and schedules no
        // retry.
        SmackService.setConnected(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        SmackService.setConnected(false);
        // Checks on mainHandler right away, then every 3000 ms. When the connection exists and is
        // not connected, it asks SmackService through ServiceLauncher to connect, and the checks
        // stop. Example: if Smack's own reconnection has already restored the socket, isConnected
        // is true and the check repeats every 3 seconds.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connection != null && !connection.isConnected()) {
                    try {
                        ServiceLauncher.startConnection(context);
                    } catch (Exception ex) {
                        Log.e("XmppConnectionManager", "smack connectionClosedOnError !!!!!!!!!!! " + ex.getMessage());
                    }
                } else {
                    mainHandler.postDelayed(this, 3000L);
                }
            }
        }, 0);
    }


    @Override
    public void reconnectingIn(int i) {
        //Do nothing. Smack handles reconnections.

    }

    @Override
    public void reconnectionFailed(Exception e) {
        // Each failed reconnect attempt clears the connected flag and logs the cause.
        SmackService.setConnected(false);
        Log.e("XmppConnectionManager", "smack reconnectionFailed !!!!!!!!!!! " + e.getMessage());
    }

    /**
     * Queues before flushing, so a request made while offline is kept and goes out on the next
     * authenticated callback; requests keep their call order.
     */
    public void sendRequest(RpcStanza request) throws SmackException.NotConnectedException, InterruptedException {
        pendingRequests.add(request);
        flushQueue();
    }

    public void connect() throws IOException, InterruptedException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, SmackException.AlreadyConnectedException, SmackException.AlreadyLoggedInException, SmackException.SecurityRequiredByClientException, SmackException, XMPPException {
        // Each step is skipped when already done: the connection is built once per manager, and
        // connecting and logging in happen only when needed, so repeated calls are harmless.
        if (connection == null) {
            buildConnection();
        }

        if (!connection.isConnected()) {
            connection.connect();
        }
        if (!connection.isAuthenticated()) {
            connection.login();
            // Ping setup runs only when this call performs the login.
            PingManager.setDefaultPingInterval(SmackService.pingInterval);
            PingManager.getInstanceFor(connection).registerPingFailedListener(this);
        }
    }

    @Override
    public void pingFailed() {
    }

    /**
     * Requires connect to have built the connection first; until then, connection is null.
     */
    public void disconnect() {
        //this will trigger connectionClosed() above
        connection.disconnect();
    }


    public void flushQueue() throws SmackException.NotConnectedException, InterruptedException {
        // Returns without sending unless something is queued and the session is authenticated;
        // otherwise requests wait for the authenticated callback.
        if (pendingRequests == null || pendingRequests.isEmpty() || connection == null || !connection.isAuthenticated()) {
            return;
        }
        while (true) {
            // poll removes each request before it is sent, so concurrent flushes from sendRequest
            // and authenticated never send the same stanza twice.
            RpcStanza stanza = pendingRequests.poll();
            if (stanza == null) {
                break;
            }
            // Does not wait for the reply; each reply later reaches stanzaListener on its own.
            connection.sendIqWithResponseCallback(stanza, stanzaListener);
        }
    }
}
