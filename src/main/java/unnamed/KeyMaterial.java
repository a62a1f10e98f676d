package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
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

    public byte[] sign(byte[] data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(entry.getPrivateKey());
        signature.update(data);
        return signature.sign();
    }
}
