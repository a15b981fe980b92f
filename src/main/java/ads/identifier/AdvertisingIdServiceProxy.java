/*
 * Implements the advertising ID calls as a client over a raw binder. Each method takes a request
 * already stamped with the interface token, adds any argument, and sends it with a fixed
 * transaction code. It then reads one value from the reply and recycles the reply. The base class
 * recycles the request when the transaction ends, so no method touches the request after sending
 * it.
 */
package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdServiceProxy extends BaseServiceProxy implements AdvertisingIdService {
    /*package*/ AdvertisingIdServiceProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        final Parcel request = this.newRequestParcel();
        final Parcel reply = this.transactAndRead(1, request);
        final String id = reply.readString();
        reply.recycle();
        return id;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        final Parcel request = this.newRequestParcel();
        final Parcel reply = this.transactAndRead(6, request);
        final boolean limitEnabled = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return limitEnabled;
    }

    @Override
    public final boolean setLimitAdTracking(final boolean limit) throws RemoteException {
        final Parcel request = this.newRequestParcel();
        ParcelHelper.writeBoolean(request, limit);
        final Parcel reply = this.transactAndRead(2, request);
        final boolean success = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return success;
    }
}
