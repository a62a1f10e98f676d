package unnamed;

/** Stand-in for the settings of a Play services API client; only the default exists here. */
public final class ClientSettings {
    public static final ClientSettings DEFAULT = new ClientSettings();
}
