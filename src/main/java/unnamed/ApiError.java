/*
 * Exception carrying an optional message through the BaseException constructors.
 */
package unnamed;

public final class ApiError extends BaseException {
    public ApiError(String message) {
        super(message);
    }

    public ApiError() {
    }
}
