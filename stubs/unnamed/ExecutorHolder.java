package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Play services' task executors: MAIN posts to the main thread. */
public final class ExecutorHolder {
    public static final TaskExecutor MAIN = command -> new Handler(Looper.getMainLooper()).post(command);

    private ExecutorHolder() {
    }
}
