/*
 * Holds an authorization exchange that is still pending: its flow, its verifier and a creation
 * time. All three fields are final.
 */
package unnamed;

// Pending authorization exchange: the flow key together with its verifier.
public final class PendingExchange {
    public final String flow;
    public final String verifier;
    public final long createdAt;

    public PendingExchange(String flow, String verifier, long createdAt, int i) {
        switch (i) {
            case 1:
                // The verifier must not be null. The flow is stored without being checked.
                Checks.requireNonNullParam(verifier, "verifier");
                this.flow = flow;
                this.verifier = verifier;
                this.createdAt = createdAt;
                return;
            default:
                Checks.requireNonNullParam(verifier, "verifier");
                this.flow = flow;
                this.verifier = verifier;
                this.createdAt = createdAt;
                return;
        }
    }
}
