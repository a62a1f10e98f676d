package unnamed;

public final class ApiException extends Exception {

    public final String code;

    public final int httpStatus;

    public final int subCode;

    public final String platform;

    public final String detail;

    /**
     * code also becomes the message and is not null-checked. platform and detail must be non-null,
     * but may be empty.
     */
    public ApiException(String str, int i, int i2, String str2, String str3) {
        super(str);
        Checks.requireNonNullParam(str2, "platform");
        Checks.requireNonNullParam(str3, "detail");
        this.code = str;
        this.httpStatus = i;
        this.subCode = i2;
        this.platform = str2;
        this.detail = str3;
    }
}
