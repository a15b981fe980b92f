/*
 * Answers whether the running app is an instant app and caches the answer in static fields shared
 * by all callers. The synchronized method guards that cache, so the platform is queried again only
 * when a different application context arrives.
 */
package app.compat;

import platform.ApiLevel;

import android.content.Context;

public abstract class InstantApps {
  private static Context cachedContext;
  private static Boolean cachedInstantApp;

  public static synchronized boolean isInstantApp(Context context) {
    Context applicationContext = context.getApplicationContext();
    Context cachedContext = InstantApps.cachedContext;
    if (cachedContext != null) {
      Boolean cached = cachedInstantApp;
      // A cached answer is reused only while the caller's application context is the same instance
      // that produced it.
      if (cached != null && cachedContext == applicationContext)
        return cached; 
    } 
    cachedInstantApp = null;
    if (ApiLevel.isAtLeastO()) {
      cachedInstantApp = applicationContext.getPackageManager().isInstantApp();
    } else {
      // Older platforms: look for the instant apps runtime on the class path
      try {
        context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
        InstantApps.cachedInstantApp = Boolean.TRUE;
      } catch (ClassNotFoundException e) {
        InstantApps.cachedInstantApp = Boolean.FALSE;
      } 
    } 
    InstantApps.cachedContext = applicationContext;
    return InstantApps.cachedInstantApp;
  }
}
