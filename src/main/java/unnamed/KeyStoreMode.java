/*
 * Three fixed modes plus helpers for the device signing key kept in the Android keystore under one
 * fixed alias. createKeySpec builds the generation parameters that DeviceKeyManager tries in turn,
 * and loadDeviceKey reads the generated key back with its certificate chain. isGoogleSigned and
 * findMatchingSignature compare a package's single signing certificate with
 * TrustedSignatures.SIGNATURES. Mode 3 prints as kotlin.Unit; the other modes use the default
 * toString.
 */
package unnamed;

import java.util.Collections;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collection;

public final class KeyStoreMode {

    public static KeyStoreMode current;

    public static final KeyStoreMode DEVICE_KEYS = new KeyStoreMode(1);

    public static final KeyStoreMode SECONDARY = new KeyStoreMode(2);

    public static final KeyStoreMode UNIT = new KeyStoreMode(3);

    public final int mode;

    /**
     * Builds a P-256 signing-key spec under the fixed alias, with attestation and StrongBox added
     * only on request.
     */
    public static final KeyGenParameterSpec createKeySpec(byte[] challenge, boolean strongBox, boolean attest) {
        // A P-256 signing key with SHA-256 digests under the shared alias.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("MelteNia-device-v1", KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
        if (attest) {
            // The server challenge is embedded in the attestation certificate, tying the chain to
            // this registration.
            builder.setAttestationChallenge(challenge);
        }
        // Below API 28 the StrongBox request is dropped, so (true, true) there builds the same
        // spec as (false, true).
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            KeyGenHelper.setStrongBox(builder);
        }
        KeyGenParameterSpec spec = builder.build();
        Checks.requireNonNullNamed(spec, "build(...)");
        return spec;
    }

    /**
     * For Play Store or GMS packages, all trusted signatures apply only if FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP is set; otherwise only the first one applies. Other
     * packages are checked against all of them. A null package or null signatures gives false.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        boolean checkAll;
        if (packageInfo != null && ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName))) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            checkAll = applicationInfo != null && (applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } else {
            checkAll = true;
        }
        if (packageInfo != null && packageInfo.signatures != null) {
            TrustedSignature[] trusted = TrustedSignatures.SIGNATURES;
            if ((checkAll ? findMatchingSignature(packageInfo, trusted) : findMatchingSignature(packageInfo, trusted[0])) != null) {
                return true;
            }
        }
        return false;
    }

    public static final TrustedSignature findMatchingSignature(PackageInfo packageInfo, TrustedSignature... trusted) {
        Signature[] signatures = packageInfo.signatures;
        if (signatures == null) {
            return null;
        }
        // Only a package with exactly one signature is compared; zero or several give null.
        if (signatures.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        SignatureBytes signatureBytes = new SignatureBytes(packageInfo.signatures[0].toByteArray());
        // Each TrustedSignature decides the match through its equals against the wrapped bytes;
        // the first match in array order is returned.
        for (int i = 0; i < trusted.length; i++) {
            if (trusted[i].equals(signatureBytes)) {
                return trusted[i];
            }
        }
        return null;
    }

    /**
     * Returns null when the alias is missing or holds no private key entry; otherwise it returns
     * the entry, the DER-encoded certificate chain, the encoded public key and the store label.
     */
    public KeyMaterial loadDeviceKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Keystore entries need no protection parameter, so null is passed.
        KeyStore.Entry entry = keyStore.getEntry("MelteNia-device-v1", null);
        KeyStore.PrivateKeyEntry privateKeyEntry = entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
        if (privateKeyEntry == null) {
            return null;
        }
        Certificate[] certificateChain = keyStore.getCertificateChain("MelteNia-device-v1");
        Collection chain;
        if (certificateChain != null) {
            ArrayList encodedChain = new ArrayList(certificateChain.length);
            chain = encodedChain;
            for (Certificate certificate : certificateChain) {
                encodedChain.add(certificate.getEncoded());
            }
        } else {
            // A missing chain becomes an empty list, so callers can iterate without a null check.
            chain = Collections.EMPTY_LIST;
        }
        KeyMaterial keyMaterial = new KeyMaterial();
        keyMaterial.entry = privateKeyEntry;
        keyMaterial.chain = chain;
        // The public key is taken from the entry's certificate, in its standard X.509 encoding.
        byte[] encoded = privateKeyEntry.getCertificate().getPublicKey().getEncoded();
        Checks.requireNonNullNamed(encoded, "getEncoded(...)");
        keyMaterial.publicKey = encoded;
        // DeviceKeyManager sends this label to the server as "store".
        keyMaterial.store = "android";
        return keyMaterial;
    }

    @Override
    public String toString() {
        int i = this.mode;
        return i != 3 ? super.toString() : "kotlin.Unit";
    }

    public KeyStoreMode(int i) {
        this.mode = i;
    }
}
