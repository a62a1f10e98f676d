/*
 * ActivityTask that starts the held intent for a result on the host with request code 2, and does
 * nothing when the intent is null.
 */
package unnamed;

import android.content.Intent;

public final class StartActivityForResultTask extends ActivityTask {
    public final ActivityHost host;
    public final Intent intent;

    public StartActivityForResultTask(Intent intent, ActivityHost activityHost) {
        this.intent = intent;
        this.host = activityHost;
    }

    @Override
    public final void execute() {
        Intent pending = this.intent;
        if (pending != null) {
            this.host.startActivityForResult(pending, 2);
        }
    }
}
