// Stand-in for part of the Google Mobile Ads SDK, which is not served: the provider type that
// app.factory.ContextAwareFactory reads its context and parameters from.
package com.google.android.gms.internal.ads;

public interface kA0 {
    Object c();
}
