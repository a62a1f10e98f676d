/*
 * Holds the state of one SMS consent request. SmsBroadcastReceiver passes its consent intent to
 * handleIntent, which either starts the consent activity at once or parks the intent in
 * pendingIntent until the activity resumes. stop and clear end listening. receiver and
 * pendingIntent are volatile, so a write made on one thread is seen on another.
 */
package unnamed;

import android.content.Intent;

import com.meltenia.app.MainActivity;

/**
 * The SMS consent request of MainActivity: the receiver listening for the SMS, the consent
 * screen waiting for the activity to be resumed, and the callback that takes the code.
 */
public final class IntentRouter {
    public final MainActivity activity;
    public final ValueProvider resumed;
    public final Object codeCallback;
    public volatile SmsBroadcastReceiver receiver;
    public volatile Object pendingIntent;

    public IntentRouter(MainActivity activity, ValueProvider resumed, Transform codeCallback) {
        this.activity = activity;
        this.resumed = resumed;
        this.codeCallback = codeCallback;
    }

    /** Shows the consent screen now if the activity is resumed, else on its next onResume. */
    public final void handleIntent(Intent consent) {
        if (Boolean.TRUE.equals(resumed.getValue())) {
            // The consent result comes back to the activity's onActivityResult tagged with request
            // code 4711.
            activity.startActivityForResult(consent, 4711);
        } else {
            pendingIntent = consent;
        }
    }

    /** Stops listening: the receiver is unregistered and a waiting consent screen dropped. */
    public final void stop() {
        // The field is read into a local and cleared before unregistering, so a second stop finds
        // null and unregisters nothing.
        SmsBroadcastReceiver registered = receiver;
        receiver = null;
        pendingIntent = null;
        if (registered != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver it does not
                // hold. Swallowing it lets stop run more than once.
                activity.unregisterReceiver(registered);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
        }
    }

    public final void clear() {
        stop();
    }
}
