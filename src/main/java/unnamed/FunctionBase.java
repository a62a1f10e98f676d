package unnamed;

/**
 * Common base of the small function objects that the bridge and the viewers hand around.
 */
public abstract class FunctionBase {
}
