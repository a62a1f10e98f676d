package unnamed;

/** Stand-in for the options a Play services API client is made with. */
public interface ClientOptions {
}
