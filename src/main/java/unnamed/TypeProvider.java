/*
 * Single-method interface for objects that report a Class through getType.
 */
package unnamed;

public interface TypeProvider {
    Class getType();
}
