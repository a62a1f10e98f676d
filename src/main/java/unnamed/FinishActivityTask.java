/*
 * Runnable that finishes the held MainActivity when run, after a non-null check on the reference.
 */
package unnamed;

import android.app.Activity;

import com.meltenia.app.MainActivity;

public final class FinishActivityTask implements Runnable {
    public final MainActivity activity;

    public FinishActivityTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        Activity host = this.activity;
        Checks.requireNonNullParam(host, "this$0");
        host.finish();
    }
}
