package api;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import beltavel.main.R;

/** RPCs from ServiceLauncher through SmackService and the XMPP server to the reply handling. */
@RunWith(RobolectricTestRunner.class)
public class RpcRoundTripTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void stopService() throws Exception {
        AppServer.stop();
    }

    private String register() {
        String user = AppServer.newUsername();
        Map<String, Object> account = new HashMap<>();
        account.put("username", user);
        account.put("passw", "secret1");
        account.put("email", user + "@example.com");
        account.put("versionCode", 1);
        account.put("idAndroid", user);
        ServiceLauncher.sendRpc(app, account, "register");
        return user;
    }

    @Test
    public void contactsRequestComesBackAsListBroadcast() throws Exception {
        String user = register();

        Map<String, Object> query = new HashMap<>();
        query.put("username", user);
        query.put("orderBy", "by_unread_msgs");
        query.put("withPostReset", true);
        query.put("typeList", "contact");
        query.put("page", 1);
        ServiceLauncher.sendRpc(app, query, "getContacts");

        Intent reply = AppServer.awaitBroadcast("getListContacts");
        JSONObject list = new JSONObject(reply.getStringExtra("list"));
        assertEquals("getContacts", list.getString("command"));
        assertEquals(0, list.getInt("totalItems"));
    }

    @Test
    public void unknownProfileIsReportedAsNotExisting() {
        Map<String, Object> params = new HashMap<>();
        params.put("from_username", register());
        params.put("to_username", AppServer.newUsername());
        params.put("pos_list", "-1");
        ServiceLauncher.sendRpc(app, params, "get_info_profile");

        AppServer.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.userDoesntExist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestSentBeforeTheLoginWaitsForIt() throws Exception {
        String user = register();
        AppServer.deliverServiceStarts();
        RpcStanza request = new RpcStanza(new JSONObject().put("username", user).put("orderBy", "by_unread_msgs")
                .put("typeList", "contact").put("page", 1).toString(), "getContacts");
        request.setTo(JidCreate.from(XmppConnectionManager.rpcComponentJid));

        // a manager not connected yet keeps the request until its session is up
        new XmppConnectionManager(app).sendRequest(request);
        ServiceLauncher.startConnection(app);

        assertEquals("getContacts", new JSONObject(AppServer.awaitBroadcast("getListContacts").getStringExtra("list")).getString("command"));
    }
}
