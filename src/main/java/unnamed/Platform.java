package unnamed;

/**
 * The host that the bridge core and the document code call back into; MainActivity implements it
 * and its callers reach its members through that class.
 */
public interface Platform {
}
