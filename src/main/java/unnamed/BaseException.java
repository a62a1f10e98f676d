/*
 * A plain checked exception whose two constructors only pass an optional message through.
 */
package unnamed;

/**
 * Checked exception that carries an optional message.
 */
public class BaseException extends Exception {
    public BaseException() {
    }

    public BaseException(String message) {
        super(message);
    }
}
