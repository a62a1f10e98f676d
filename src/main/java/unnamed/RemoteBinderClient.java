/*
 * Concrete RemoteBinderBase built from a binder and a string, with nothing added.
 */
package unnamed;

import android.os.IBinder;

public final class RemoteBinderClient extends RemoteBinderBase {
    public RemoteBinderClient(IBinder iBinder, String str) {
        super(iBinder, str);
    }
}
