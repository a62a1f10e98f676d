/*
 * Wraps the registerReceiver overload that takes an export flag, so the flag's reference stays out
 * of classes that older devices load.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Calls that exist only from API 33 on, kept apart so older devices never load them.
 */
public final class CompatHelper {
    private CompatHelper() {
    }

    /** Registers an exported receiver that only holders of Play services' SEND permission reach. */
    public static void registerReceiver(Activity host, SmsBroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_EXPORTED is needed because the broadcast comes from another app. The null
        // handler makes onReceive run on the main thread.
        host.registerReceiver(receiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null,
                Context.RECEIVER_EXPORTED);
    }
}
