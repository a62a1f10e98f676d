/*
 * One-method contract; implementers return a raw Class, with no type parameter.
 */
package unnamed;

/**
 * Something that stands for one Java class.
 */
public interface ClassProvider {
    Class getJClass();
}
