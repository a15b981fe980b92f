/*
 * Remote side of ObjectWrapper, built by asInterface around a binder using the same descriptor.
 */
package app.dynamic;

import binder.BaseProxy;

import android.os.IBinder;

public final class ObjectWrapperProxy extends BaseProxy implements ObjectWrapper {
  ObjectWrapperProxy(IBinder binder) {
    super(binder, "com.google.android.gms.dynamic.IObjectWrapper");
  }
}
