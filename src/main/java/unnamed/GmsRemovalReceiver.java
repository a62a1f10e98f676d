/*
 * Reacts to a broadcast whose data URI names the Google Play services package. It clears the
 * ApiManager's client reference, sends message 3 to that manager owner's handler, and closes the
 * dialog held in registry.first if it is showing. It then unregisters itself from the context it
 * was registered on.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

public final class GmsRemovalReceiver extends BroadcastReceiver {
    /**
     * The context this receiver is registered on, or null once it has been unregistered. Access to
     * it is synchronized on the receiver.
     */
    public Context registeredContext;
    public final Registry owner;

    public GmsRemovalReceiver(Registry registry) {
        this.owner = registry;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // Intents with no data, or naming any other package, are ignored.
        if ("com.google.android.gms".equals(data != null ? data.getSchemeSpecificPart() : null)) {
            Registry registry = this.owner;
            Object obj = ((ClientHolder) registry.second).manager;
            ApiManager apiManager = (ApiManager) obj;
            apiManager.clientRef.set(null);
            Handler handler = apiManager.owner.handler;
            handler.sendMessage(handler.obtainMessage(3));
            Dialog dialog = (Dialog) registry.first;
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Clearing the field inside the lock means a second delivery finds null and does not
            // unregister twice.
            synchronized (this) {
                Context registered = this.registeredContext;
                if (registered != null) {
                    registered.unregisterReceiver(this);
                }
                this.registeredContext = null;
            }
        }
    }
}
