// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK; not
// served by any registry here). This build has no mediation adapters to report on.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getAdapterStatusMap.
 */
public interface InitializationStatus {
}
