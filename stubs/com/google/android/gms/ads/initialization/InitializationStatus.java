// Stand-in for the Google Mobile Ads SDK, which no registry serves: it serves no ad (no fill).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
