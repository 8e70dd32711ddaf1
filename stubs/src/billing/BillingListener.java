// Stand-in for the app's billing callback interface, which came with its Google Play Billing
// wrapper and is not in this tree.
package billing;

public interface BillingListener {
    /** Called with a short status message from the billing stand-in. */
    void onBillingMessage(String message);
}
