/*
 * A supplier of a single value with no fixed type.
 */
package unnamed;

public interface ValueProvider {
    Object getValue();
}
