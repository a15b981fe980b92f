/*
 * Declares a binder interface with no methods of its own. The nested stub's asInterface turns an
 * IBinder into an ObjectWrapper, returning the local object within the process and a proxy across
 * processes.
 */
package app.dynamic;

import binder.BaseStub;

import android.os.IBinder;
import android.os.IInterface;

public interface ObjectWrapper extends IInterface {
  public static abstract class ObjectWrapperStub extends BaseStub implements ObjectWrapper {
    public ObjectWrapperStub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }
    
    public static ObjectWrapper asInterface(IBinder binder) {
      if (binder == null)
        return null; 
      IInterface iface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (iface instanceof ObjectWrapper)
        return (ObjectWrapper)iface; 
      return new ObjectWrapperProxy(binder);
    }
  }
}
