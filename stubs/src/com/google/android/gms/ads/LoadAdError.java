// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK; not served by any registry
// here): why an ad failed to load.
package com.google.android.gms.ads;

/**
 * Unlike the SDK's, this has no getters.
 */
public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + "}";
    }
}
