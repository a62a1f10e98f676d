package unnamed;

/** Stand-in for the shared default target of a Play services holder. */
public final class DefaultSink {
    public static final DefaultSink INSTANCE = new DefaultSink();
}
