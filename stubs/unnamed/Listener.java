package unnamed;

/** Stand-in for a Play services success listener. */
public interface Listener {
    void onSuccess(Object value);
}
