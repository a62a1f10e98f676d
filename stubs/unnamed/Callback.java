package unnamed;

/** Stand-in for a Play services result callback. */
public interface Callback {
    void onResult(Object result);
}
