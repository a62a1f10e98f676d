/*
 * Holds one server sign-in flow between auth/start and its exchange. SmsVerifySupplier keeps it in
 * AuthSession.currentFlow and compares expiresAt with the clock to decide whether to reuse it.
 */
package unnamed;

/** A sign-in flow waiting for its exchange: the flow id, its PKCE verifier and its deadline. */
public final class SignInFlow {
    public final String flow;
    /**
     * expiresAt is an absolute wall-clock time in milliseconds, e.g. the time of creation plus
     * 300000 for a 300-second flow.
     */
    public final long expiresAt;
    public final String verifier;

    /**
     * Both variants run the same assignments. verifier must be non-null; flow may be null.
     */
    public SignInFlow(String flow, String verifier, long expiresAt, int variant) {
        switch (variant) {
            case 1:
                Checks.requireNonNullParam(verifier, "verifier");
                this.flow = flow;
                this.verifier = verifier;
                this.expiresAt = expiresAt;
                return;
            default:
                Checks.requireNonNullParam(verifier, "verifier");
                this.flow = flow;
                this.verifier = verifier;
                this.expiresAt = expiresAt;
                return;
        }
    }
}
