// Stand-in for part of the Google Mobile Ads SDK, which is not served: the factory type that
// app.factory implements.
package com.google.android.gms.internal.ads;

public interface aA0 {
    Object c();
}
