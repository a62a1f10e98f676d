/*
 * Wraps a binder and its interface descriptor by passing both to BinderBase.
 */
package unnamed;

import android.os.IBinder;

public final class BinderProxy extends BinderBase {
    public BinderProxy(IBinder binder, String descriptor) {
        super(binder, descriptor);
    }
}
