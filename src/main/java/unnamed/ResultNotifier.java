/*
 * Forwards a Lifecycle result to a listener by submitting a Task to an executor. The constructor
 * that ran sets kind, which fixes both the listener type and the filter. Kind 0 forwards every
 * result, kind 1 forwards only failures, and kind 2 forwards only successes. Each branch checks
 * the listener for null under lock and then submits a Task tagged 3, 4 or 5.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ResultNotifier {
    public final int kind;
    public final Executor executor;
    public final Object listener;
    public final Object lock;

    /**
     * Kind 2 pairs a TaskExecutor with a Listener and reports only successes.
     */
    public ResultNotifier(TaskExecutor executor, Listener callback) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = callback;
    }

    public final void dispatch(Lifecycle lifecycle) {
        Object lock = this.lock;
        switch (this.kind) {
            case 0:
                synchronized (lock) {
                    // The null check runs under lock, but execute is called after the lock is
                    // released, so the submission never happens while the lock is held.
                    if (((CompletionListener) this.listener) == null) {
                        return;
                    }
                }
                this.executor.execute(new Task(this, lifecycle, 3));
                return;
            case 1:
                // A success returns early, before the listener is even checked.
                if (lifecycle.isSuccess()) {
                    return;
                }
                synchronized (lock) {
                    if (((Callback) this.listener) == null) {
                        return;
                    }
                }
                this.executor.execute(new Task(this, lifecycle, 4));
                return;
            default:
                // A failure skips this block and falls through to return without submitting
                // anything.
                if (lifecycle.isSuccess()) {
                    synchronized (lock) {
                        if (((Listener) this.listener) == null) {
                            return;
                        }
                    }
                    this.executor.execute(new Task(this, lifecycle, 5));
                    return;
                }
                return;
        }
    }

    public ResultNotifier(Executor executor, CompletionListener callback) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = callback;
    }

    public ResultNotifier(TaskExecutor executor, Callback callback) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = callback;
    }
}
