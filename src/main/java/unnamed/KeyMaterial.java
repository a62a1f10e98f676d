/*
 * Keeps the keystore entry together with its certificate chain and public key, so callers can
 * present and sign with them side by side. sign builds a fresh Signature on every call, so calls
 * share no signer state.
 */
package unnamed;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collection;

/**
 * The device key as loaded from the keystore: its entry, certificate chain (DER bytes), encoded
 * public key and store name; it signs with SHA-256 ECDSA.
 */
public final class KeyMaterial {
    public KeyStore.PrivateKeyEntry entry;
    public Collection chain;
    public Object publicKey;
    public String store;

    public byte[] sign(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // entry must be set before sign is called.
        signature.initSign(entry.getPrivateKey());
        signature.update(data);
        // The signature is DER-encoded, so its length varies by a few bytes between calls.
        return signature.sign();
    }
}
