/*
 * A two-argument function over untyped objects, implemented for example by
 * CharSequenceIndexFunction.
 */
package unnamed;

public interface BinaryFunction {
    Object apply(Object obj, Object obj2);
}
