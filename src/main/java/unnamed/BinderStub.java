/*
 * Binder base class that registers itself as the local interface for the descriptor given at
 * construction. It routes every incoming transaction code to onCustomTransact, which subclasses
 * override to handle the codes they recognize.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BinderStub extends Binder implements IInterface {
    public BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Returning false reports the transaction code as unhandled.
     */
    public boolean onCustomTransact(int i, Parcel data, Parcel reply) {
        return false;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int i, Parcel data, Parcel parcel, int flags) throws RemoteException {
        // Codes above 0x00FFFFFF are system transactions, which Binder.onTransact gets the first
        // chance to handle. Lower, user-level codes must carry this interface's token, or
        // enforceInterface throws.
        if (i > 16777215) {
            if (super.onTransact(i, data, parcel, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return onCustomTransact(i, data, parcel);
    }
}
