package unnamed;

/** Stand-in for a Play services API descriptor: its name and client key. */
public final class Registry {
    public final Object first;
    public final Object second;

    public Registry(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
