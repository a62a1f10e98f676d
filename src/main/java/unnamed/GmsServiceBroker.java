/*
 * Client-side proxy for the Play services broker binder interface. getService writes the interface
 * token, a callback binder and the request into a Parcel, then sends them as a synchronous
 * transaction. It then rethrows any exception the remote side wrote into the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class GmsServiceBroker implements IInterface {

    public final IBinder binder;

    public GmsServiceBroker(IBinder delegate) {
        this.binder = delegate;
    }

    public final void getService(BinderCallback callback, ServiceRequest request) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
                data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                data.writeStrongBinder(callback);
                // The 1 marks a non-null request ahead of its serialized fields, following the
                // usual AIDL convention for parcelable arguments.
                data.writeInt(1);
                ParcelUtil.writeRequest(request, data, 0);
                binder.transact(46, data, reply, 0);
                // readException throws if the reply carries a remote exception; the finally block
                // still recycles both parcels.
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable t) {
            // Checked exceptions such as RemoteException reach the caller unchanged, without being
            // declared.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
