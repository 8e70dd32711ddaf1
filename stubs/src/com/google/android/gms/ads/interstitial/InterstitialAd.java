// Stand-in for com.google.android.gms.ads.interstitial.InterstitialAd (Google Mobile Ads SDK; not served by
// any registry here). There is no ad network in this build. Google's sample ad units (the publisher
// ca-app-pub-3940256099942544) are always filled with a test ad by the SDK, so here they load a local test
// interstitial, shown as the SDK shows it, in its full-screen AdActivity; any other unit reports "no fill".
// Both answers reach the callback on the main thread, as the SDK delivers them.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    private static final String TEST_PUBLISHER = "ca-app-pub-3940256099942544/";

    public static void load(Context context, String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId != null && adUnitId.startsWith(TEST_PUBLISHER)) {
                callback.onAdLoaded(new TestInterstitialAd());
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad network in this build"));
            }
        });
    }

    public abstract void show(Activity activity);

    /** The sample unit's test ad; like a real interstitial it is shown once. */
    private static final class TestInterstitialAd extends InterstitialAd {
        private boolean shown;

        @Override
        public void show(Activity activity) {
            // Unlike the SDK, which reports a repeated show to its full-screen content callback, a
            // second show here just returns.
            if (shown) return;
            shown = true;
            activity.startActivity(new Intent(activity, AdActivity.class).putExtra(AdActivity.EXTRA_HEADLINE, "Test Ad"));
        }
    }
}
