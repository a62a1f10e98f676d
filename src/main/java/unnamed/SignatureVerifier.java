/*
 * Verifies Ed25519 signatures from a bare 32-byte key by wrapping the key in X.509 form, because
 * KeyFactory only accepts encoded keys. A bad signature and a crypto provider error both come back
 * as false. Only a key of the wrong length throws.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Ed25519 signatures against a raw 32-byte public key.
 */
public abstract class SignatureVerifier {
    /** The DER prefix that turns a raw Ed25519 key into an X.509 SubjectPublicKeyInfo. */
    private static final byte[] X509_PREFIX = {0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /** True when signature is message's Ed25519 signature under key; a malformed key throws IllegalArgumentException. */
    public static boolean verify(byte[] key, byte[] message, byte[] signature) {
        // The length is checked before any encoding, so a 31- or 33-byte key never reaches the
        // KeyFactory.
        if (key.length != 32) {
            throw new IllegalArgumentException("bad key");
        }
        // 12 prefix bytes plus 32 key bytes give the 44-byte encoded key.
        byte[] encoded = new byte[X509_PREFIX.length + 32];
        System.arraycopy(X509_PREFIX, 0, encoded, 0, X509_PREFIX.length);
        System.arraycopy(key, 0, encoded, X509_PREFIX.length, 32);
        try {
            // These calls need a provider with Ed25519. A missing algorithm is a
            // GeneralSecurityException and so reads as a failed check.
            PublicKey publicKey = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            // Any crypto error, including a malformed signature, yields false rather than an
            // exception.
            return false;
        }
    }
}
