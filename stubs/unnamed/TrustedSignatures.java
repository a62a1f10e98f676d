package unnamed;

/**
 * Stand-in for Play services' list of trusted signing certificates. It trusts none, so no package
 * passes KeyStoreMode.isGoogleSigned here.
 */
public final class TrustedSignatures {
    public static final TrustedSignature[] SIGNATURES = new TrustedSignature[0];

    private TrustedSignatures() {
    }
}
