// Stand-in for the Google Mobile Ads SDK, which no registry serves: it serves no ad (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Called when a banner has arrived; the stand-in never has one.
     */
    public void onAdLoaded() {
    }
}
