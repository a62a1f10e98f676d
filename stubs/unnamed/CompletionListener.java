package unnamed;

/** Stand-in for a Play services task listener that is told when a task has completed. */
public interface CompletionListener {
    void accept(CompletedTask task);
}
