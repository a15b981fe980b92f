/*
 * Wraps a Context so that permission checks and package lookups go through one object, mostly by
 * forwarding to the context or its PackageManager. It also decides whether the current binder
 * caller is an instant app.
 */
package app.compat;

import platform.ApiLevel;
import util.ValuePair;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

public class PackageHelper {
  protected final Context context;
  
  public PackageHelper(Context context) {
    this.context = context;
  }
  
  public int checkCallingOrSelfPermission(String permission) {
    return this.context.checkCallingOrSelfPermission(permission);
  }
  
  public int checkPermission(String permission, String packageName) {
    return this.context.getPackageManager().checkPermission(permission, packageName);
  }
  
  public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getApplicationInfo(packageName, flags);
  }
  
  public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
    Context context = this.context;
    return context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0));
  }
  
  /**
   * Looks the package up once with no flags and reads both label and icon from that one
   * ApplicationInfo; an unknown package throws NameNotFoundException before either is read.
   */
  public ValuePair getApplicationLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
    ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
    return ValuePair.of(this.context.getPackageManager().getApplicationLabel(applicationInfo), this.context.getPackageManager().getApplicationIcon(applicationInfo));
  }
  
  public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
    return this.context.getPackageManager().getPackageInfo(packageName, flags);
  }
  
  public boolean isCallerInstantApp() {
    // A calling uid equal to our own uid means the caller is this app itself, so the cached
    // self-check in InstantApps answers.
    if (Binder.getCallingUid() == android.os.Process.myUid())
      return InstantApps.isInstantApp(this.context); 
    if (ApiLevel.isAtLeastO()) {
      // A foreign uid is resolved to a package name and asked directly; an unresolvable uid, or a
      // platform below O, reports not instant.
      String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
      if (nameForUid != null)
        return this.context.getPackageManager().isInstantApp(nameForUid); 
    } 
    return false;
  }
}
