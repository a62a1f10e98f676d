/*
 * Manages one binding to a service identified by a ConnectionKey and passes binder events to every
 * ServiceConnection in the callbacks map. bind sets the state to binding and asks the owner's
 * tracker to bind. On success it posts a delayed message 1, keyed by this connection's key, on the
 * owner's handler. When the service connects or disconnects, that message is removed under
 * owner.lock, the binder and component are updated, the callbacks are notified, and the state is
 * set.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executor;

public final class BoundServiceConnection implements ServiceConnection {
    public IBinder binder;
    /**
     * The codes as used here are 2 for not connected, 3 for binding in progress, and 1 for
     * connected.
     */
    public int connectionState;
    public ComponentName componentName;
    public boolean isBound;
    public final ConnectionOwner owner;
    public final ConnectionKey key;
    /**
     * The values are forwarded ServiceConnections. They are iterated while holding owner.lock.
     */
    public final HashMap callbacks;

    public BoundServiceConnection(ConnectionOwner connectionManager, ConnectionKey connectionKey) {
        this.owner = connectionManager;
        this.key = connectionKey;
        this.callbacks = new HashMap();
        this.connectionState = 2;
    }

    public final void bind(String str, Executor executor) {
        this.connectionState = 3;
        // On API 31 and later, unsafe intent launches are allowed only for the duration of the
        // bind. The finally block restores the previous policy even if bind throws.
        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
        if (Build.VERSION.SDK_INT >= 31) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder(vmPolicy).permitUnsafeIntentLaunch().build());
        }
        try {
            ConnectionOwner connectionManager = this.owner;
            Context context = connectionManager.context;
            boolean zBind = connectionManager.tracker.bind(context, str, this.key.buildIntent(context), this, executor);
            this.isBound = zBind;
            if (zBind) {
                // This schedules message 1 for this key after owner.bindTimeout. Either service
                // callback removes the message.
                this.owner.handler.sendMessageDelayed(this.owner.handler.obtainMessage(1, this.key), this.owner.bindTimeout);
            } else {
                // When bind fails, the state returns to 2 and the connection is still unbound. An
                // IllegalArgumentException from unbind is ignored.
                this.connectionState = 2;
                try {
                    ConnectionOwner owner = this.owner;
                    owner.tracker.unbind(owner.context, this);
                } catch (IllegalArgumentException unused) {
                }
            }
        } finally {
            StrictMode.setVmPolicy(vmPolicy);
        }
    }

    @Override
    public final void onBindingDied(ComponentName componentName) {
        // A dead binding is handled exactly like a disconnect.
        onServiceDisconnected(componentName);
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            this.binder = iBinder;
            this.componentName = componentName;
            Iterator it = this.callbacks.values().iterator();
            while (it.hasNext()) {
                ((ServiceConnection) it.next()).onServiceConnected(componentName, iBinder);
            }
            // The state becomes connected only after every callback has been told.
            this.connectionState = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        synchronized (this.owner.lock) {
            this.owner.handler.removeMessages(1, this.key);
            this.binder = null;
            this.componentName = componentName;
            Iterator it = this.callbacks.values().iterator();
            while (it.hasNext()) {
                ((ServiceConnection) it.next()).onServiceDisconnected(componentName);
            }
            this.connectionState = 2;
        }
    }
}
