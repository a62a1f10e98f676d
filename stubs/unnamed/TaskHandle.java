package unnamed;

/**
 * Stand-in for a Play services task: done once, with a value or an exception; its listeners
 * wait in result until release() or completion hands it to them.
 */
public final class TaskHandle extends CompletedTask implements Lifecycle {
    public final Object lock = new Object();
    public final TaskResult result = new TaskResult();
    public boolean done;
    public Object value;
    public Exception exception;

    @Override
    public boolean isSuccess() {
        synchronized (lock) {
            return done && exception == null;
        }
    }

    /** Completes the task with value unless it is already done, then notifies the listeners. */
    public void succeed(Object value) {
        synchronized (lock) {
            if (done) {
                return;
            }
            done = true;
            this.value = value;
        }
        result.notifyComplete(this);
    }

    /** Hands the task to the listeners added so far when it is already done. */
    public void release() {
        synchronized (lock) {
            if (!done) {
                return;
            }
        }
        result.notifyComplete(this);
    }
}
