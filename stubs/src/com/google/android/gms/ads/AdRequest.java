// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK; the version with this API is not
// served by any registry here). A request carries no targeting in this build.
package com.google.android.gms.ads;

public class AdRequest {
    /** Error code for "the request succeeded but no ad was available". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
