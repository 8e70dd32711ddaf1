// Stand-in for the app's Google Play Billing wrapper, which is not in this tree (Play's store
// cannot run here). It answers "unpaid": the subscription offer is available and its price string
// is stored in the default pref "skuPrice"; nobody is subscribed unless a test calls
// setSubscribed(true) itself. launchPurchaseFlow never completes a purchase on its own.
package billing;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

public class BillingManager {
    /** Price string of the subscription offer, as Play would format it. */
    public static final String SUBSCRIPTION_PRICE = "US$0.99";

    // Stands in for the purchase record Play keeps per account, so every new manager sees it.
    private static boolean purchased = false;

    public boolean subscribed;
    private final BillingListener listener;

    public BillingManager(Context context, BillingListener listener) {
        this.listener = listener;
        // The offer's details are "loaded": store its price where the app reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("skuPrice", SUBSCRIPTION_PRICE).apply();
        subscribed = purchased;
    }

    /** Only a test's own call sets the account subscribed (or back to unpaid). */
    public static void setSubscribed(boolean value) {
        purchased = value;
    }

    /** True while the premium subscription offer is available for purchase. */
    public boolean isPremium() {
        return true;
    }

    /** Play's purchase screen can't be shown here: the flow ends unpaid and the listener is told. */
    public void launchPurchaseFlow(Activity activity) {
        listener.onBillingMessage("Purchase flow not available");
    }
}
