package unnamed;

/** Stand-in for Play services' "no options" value. */
public final class DefaultOptions implements ClientOptions {
    public static final DefaultOptions INSTANCE = new DefaultOptions();
}
