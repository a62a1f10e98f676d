/*
 * Turns the retriever broadcast into exactly one IntentRouter call: handleIntent on success, stop
 * otherwise. CompatHelper.registerReceiver can register it with the sender permission, and
 * IntentRouter.stop unregisters it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;

/**
 * Takes Play services' SMS_RETRIEVED broadcast: on success its consent intent goes to the router,
 * on a timeout or failure listening stops.
 */
public final class SmsBroadcastReceiver extends BroadcastReceiver {
    public final IntentRouter router;

    public SmsBroadcastReceiver(IntentRouter router) {
        this.router = router;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions and a missing extras bundle are ignored and leave listening untouched.
        if (!"com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction()) || extras == null) {
            return;
        }
        Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
        Intent consent = (Intent) extras.get("com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT");
        // A status code of 0 means success. Any other status, such as a timeout, or a missing
        // consent intent stops listening.
        if (status != null && status.getStatusCode() == 0 && consent != null) {
            router.handleIntent(consent);
        } else {
            router.stop();
        }
    }
}
