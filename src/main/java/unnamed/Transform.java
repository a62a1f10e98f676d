/*
 * A one-argument function on Objects; onActivityResult passes the chosen SMS code through one.
 */
package unnamed;

public interface Transform {
    Object apply(Object obj);
}
