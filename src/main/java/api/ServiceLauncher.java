package api;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

import beltavel.main.service.SmackService;

public class ServiceLauncher {

    public static void startConnection(Context context) {
        try {
            Intent in = new Intent(context, SmackService.class);
            in.setAction(".xmpp.connect");
            // startService can throw IllegalStateException when background starts are not allowed;
            // the connection attempt is then only logged.
            context.startService(in);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param context    - Context from which this is called, usually an Activity
     * @param parameters - parameters to send as the value of the 'string' tag
     * @param command    - Command to use for the rpc method name
     */
    public static void sendRpc(Context context, Map<String, Object> parameters, String command) {
        try {
            Intent in = new Intent(context, SmackService.class);
            in.setAction(".xmpp.send");
            in.putExtra("method", command);
            // Parameters go as JSON text because an intent extra cannot carry an arbitrary Map; a
            // null map throws NullPointerException, which is not caught here.
            in.putExtra("parameters", new JSONObject(parameters).toString());
            context.startService(in);
        } catch (IllegalStateException e) {
            //Service could not be started; the request is dropped.
        }
    }
}
