package unnamed;

public final class SignatureRecord {
    public final String label;
    public final long timestamp;
    public final String verifier;

    /**
     * Both variants run the same assignments. verifier must be non-null; label may be null.
     */
    public SignatureRecord(String label, String verifier, long timestamp, int variant) {
        switch (variant) {
            case 1:
                Checks.requireNonNullParam(verifier, "verifier");
                this.label = label;
                this.verifier = verifier;
                this.timestamp = timestamp;
                return;
            default:
                Checks.requireNonNullParam(verifier, "verifier");
                this.label = label;
                this.verifier = verifier;
                this.timestamp = timestamp;
                return;
        }
    }
}
