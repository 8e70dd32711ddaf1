/*
 * On each broadcast, checks AppUtils.isNetworkAvailable for the given context and calls the
 * subclass's onConnected or onDisconnected, whatever the intent holds.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if (AppUtils.isNetworkAvailable(context)) {
            onConnected();
        } else {
            onDisconnected();
        }

    }

    protected abstract void onConnected();

    protected abstract void onDisconnected();
}
