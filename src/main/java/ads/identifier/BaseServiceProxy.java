/*
 * Base for binder client proxies: it holds the remote binder and the interface token that heads
 * every request. A subclass gets a request from newRequestParcel and fills in its arguments. It
 * then passes the request to transactAndRead, which sends it synchronously, rethrows any exception
 * the remote side wrote into the reply, and returns the reply for the caller to read and recycle.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BaseServiceProxy implements IInterface {
    private final IBinder remoteBinder;
    private final String descriptor;

    protected BaseServiceProxy(final IBinder binder, final String descriptor) {
        this.remoteBinder = binder;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    protected final Parcel newRequestParcel() {
        final Parcel request = Parcel.obtain();
        request.writeInterfaceToken(this.descriptor);
        return request;
    }

    @Override
    public final IBinder asBinder() {
        return this.remoteBinder;
    }

    protected final Parcel transactAndRead(final int code, final Parcel request) throws RemoteException {
        final Parcel reply = Parcel.obtain();
        try {
            this.remoteBinder.transact(code, request, reply, 0);
            reply.readException();
            return reply;
        }
        catch (final RuntimeException | RemoteException re) {
            reply.recycle();
            throw re;
        } finally {
            request.recycle();
        }
    }
}
