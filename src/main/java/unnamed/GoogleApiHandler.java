/*
 * Handles messages on the current thread's looper, or on the main looper when the thread has none,
 * and stores the application context instead of the context passed in. Only messages whose what is
 * 1 are acted on. For them, the helper resolves an error code for Constants.CODE. If the result is
 * 1, 2, 3 or 9, a resolution intent is looked up and wrapped in a PendingIntent, which stays null
 * when there is no intent, and an error notification is shown. Other results are ignored silently,
 * and other message codes are logged as a warning.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public final class GoogleApiHandler extends HandlerBase {
    public final ApiAvailability helper;
    public final Context context;

    public GoogleApiHandler(ApiAvailability helper, Context context) {
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper(), 0);
        this.helper = helper;
        this.context = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int connectionResult = message.what;
        if (connectionResult == 1) {
            ApiAvailability apiAvailability = this.helper;
            Context context = this.context;
            int apkVersion = apiAvailability.resolveError(context, Constants.CODE);
            int i = ErrorCodes.SUCCESS;
            if (apkVersion != 1 && apkVersion != 2 && apkVersion != 3 && apkVersion != 9) {
                return;
            }
            Intent resolutionIntent = apiAvailability.getErrorResolutionIntent(context, apkVersion, "n");
            PendingIntent errorPendingIntent = null;
            if (resolutionIntent != null) {
                errorPendingIntent = PendingIntent.getActivity(context, 0, resolutionIntent, 201326592);
            }
            apiAvailability.showErrorNotification(context, apkVersion, errorPendingIntent);
            return;
        }
        Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + connectionResult);
    }
}
