/*
 * Exception carrying only a message, passed to BaseException.
 */
package unnamed;

public final class MessageHolder extends BaseException {
    public MessageHolder(String message) {
        super(message);
    }
}
