// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads SDK; the version with the nativead API
// is not served by any registry here). There is no ad network in this build. Google's sample ad units (the
// publisher ca-app-pub-3940256099942544) are always filled with a test ad by the SDK, so here they get a
// local test native ad, on the main thread as the SDK delivers; any other unit gets no ad, so the native-ad
// listener is not called and the caller keeps showing its content without one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private static final String TEST_PUBLISHER = "ca-app-pub-3940256099942544/";

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener listener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener == null || adUnitId == null || !adUnitId.startsWith(TEST_PUBLISHER)) return;
        new Handler(Looper.getMainLooper()).post(() -> listener.onNativeAdLoaded(new TestNativeAd()));
    }

    /** The sample units' test ad. */
    private static final class TestNativeAd extends NativeAd {
        private boolean destroyed;

        @Override
        public String getHeadline() {
            return destroyed ? null : "Test Ad";
        }

        @Override
        public void destroy() {
            destroyed = true;
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.listener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, listener);
        }
    }
}
