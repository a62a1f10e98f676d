package unnamed;

/** Stand-in for a signing certificate that Play services trusts. */
public class TrustedSignature extends SignatureBytes {
    public TrustedSignature(byte[] bytes) {
        super(bytes);
    }
}
