/*
 * Runnable that keeps a TaskHost and an index from construction and, when run, passes that index
 * to the host's handleIndex.
 */
package unnamed;

public final class IndexRunnable implements Runnable {
    public final TaskHost owner;
    public final int index;

    public IndexRunnable(TaskHost taskHost, int i) {
        this.owner = taskHost;
        this.index = i;
    }

    @Override
    public final void run() {
        this.owner.handleIndex(this.index);
    }
}
