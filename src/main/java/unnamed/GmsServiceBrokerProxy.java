package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for the GMS service broker interface.
 */
public final class GmsServiceBrokerProxy implements IInterface {
  public final IBinder remote;

  public GmsServiceBrokerProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public final IBinder asBinder() {
    return remote;
  }

  /**
   * Sends the callback binder and the request to the broker as transaction 46.
   */
  public final void getService(Callback callback, Request request) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
      data.writeStrongBinder(callback);
      // Presence marker: 1 means a non-null request follows.
      data.writeInt(1);
      ParcelWriter.writeParcelable(request, data, 0);
      remote.transact(46, data, reply, 0);
      // Rethrows any exception reported by the remote side.
      reply.readException();
    } catch (RemoteException e) {
      throw sneakyThrow(e);
    } finally {
      // Both parcels are recycled on every path, including failures.
      reply.recycle();
      data.recycle();
    }
  }

  /** Rethrows a checked exception without wrapping it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
