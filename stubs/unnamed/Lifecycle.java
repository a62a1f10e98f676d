package unnamed;

/** Stand-in for a finished Play services task as its listeners see it. */
public interface Lifecycle {
    boolean isSuccess();
}
