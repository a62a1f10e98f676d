package unnamed;

import java.util.ArrayDeque;

/** Stand-in for the listener queue of a Play services task. */
public final class TaskResult {
    private final ArrayDeque<ResultNotifier> waiting = new ArrayDeque<>();

    public void addListener(ResultNotifier notifier) {
        synchronized (waiting) {
            waiting.add(notifier);
        }
    }

    /** Each waiting listener gets the finished task once. */
    public void notifyComplete(TaskHandle task) {
        while (true) {
            ResultNotifier notifier;
            synchronized (waiting) {
                notifier = waiting.poll();
            }
            if (notifier == null) {
                return;
            }
            notifier.dispatch(task);
        }
    }
}
