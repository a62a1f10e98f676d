/*
 * Checked API failure holding an error code, which is also the exception message, an HTTP status,
 * a sub-code, a platform and a detail string. Platform and detail must be non-null; code is not
 * checked.
 */
package unnamed;

public final class ApiException extends Exception {

    public final String code;

    public final int httpStatus;

    public final int subCode;

    public final String platform;

    public final String detail;

    public ApiException(String code, int httpStatus, int subCode, String platform, String detail) {
        super(code);
        Checks.requireNonNullParam(platform, "platform");
        Checks.requireNonNullParam(detail, "detail");
        this.code = code;
        this.httpStatus = httpStatus;
        this.subCode = subCode;
        this.platform = platform;
        this.detail = detail;
    }
}
