/*
 * Presents an IBinder as an IInterface; asBinder returns the same binder passed to the
 * constructor.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public final class RemoteBinder implements IInterface {
    public final IBinder binder;

    public RemoteBinder(IBinder iBinder) {
        this.binder = iBinder;
    }

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
