package unnamed;

/**
 * Stand-in for the runnable that hands a finished Play services task to one listener: kind 3 to
 * a completion listener, 4 to a failure callback, 5 to a success listener.
 */
public final class Task implements Runnable {
    public final ResultNotifier notifier;
    public final Lifecycle lifecycle;
    public final int kind;

    public Task(ResultNotifier notifier, Lifecycle lifecycle, int kind) {
        this.notifier = notifier;
        this.lifecycle = lifecycle;
        this.kind = kind;
    }

    @Override
    public void run() {
        TaskHandle task = (TaskHandle) lifecycle;
        switch (kind) {
            case 3:
                ((CompletionListener) notifier.listener).accept(task);
                return;
            case 4:
                ((Callback) notifier.listener).onResult(task.exception);
                return;
            default:
                ((Listener) notifier.listener).onSuccess(task.value);
        }
    }
}
