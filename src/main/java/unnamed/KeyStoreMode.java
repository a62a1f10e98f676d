package unnamed;

import java.util.Collections;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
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

/**
 * Instances differ only by mode. The static helpers build the device key spec, check package
 * signatures, and load the device key.
 */
public final class KeyStoreMode {

    public static KeyStoreMode current;

    public static final KeyStoreMode DEVICE_KEYS = new KeyStoreMode(1);

    public static final KeyStoreMode SECONDARY = new KeyStoreMode(2);

    public static final KeyStoreMode UNIT = new KeyStoreMode(3);

    public final int mode;

    public static final KeyGenParameterSpec createKeySpec(byte[] bArr, boolean z, boolean z2) {
        // Purpose 4 is PURPOSE_SIGN: a P-256 signing key with SHA-256 digests under the shared
        // alias.
        KeyGenParameterSpec.Builder digests = new KeyGenParameterSpec.Builder("MelteNia-device-v1", 4).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256");
        if (z2) {
            digests.setAttestationChallenge(bArr);
        }
        // Below API 28 a StrongBox request is ignored, so (true, x) behaves the same as (false,
        // x).
        if (z && Build.VERSION.SDK_INT >= 28) {
            KeyGenHelper.setStrongBox(digests);
        }
        KeyGenParameterSpec keyGenParameterSpecBuild = digests.build();
        Checks.requireNonNullNamed(keyGenParameterSpecBuild, "build(...)");
        return keyGenParameterSpecBuild;
    }

    /**
     * For Play Store or GMS packages, all trusted signatures apply only if FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP (129 = 1 | 128) is set; otherwise only the first one applies. Other
     * packages are checked against all of them. A null package or null signatures gives false.
     */
    public static final boolean isGoogleSigned(PackageInfo packageInfo) {
        boolean z;
        if (packageInfo != null && ("com.android.vending".equals(packageInfo.packageName) || "com.google.android.gms".equals(packageInfo.packageName))) {
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            z = applicationInfo != null && (applicationInfo.flags & 129) != 0;
        } else {
            z = true;
        }
        if (packageInfo != null && packageInfo.signatures != null) {
            TrustedSignature[] trustedSignatureArr = TrustedSignatures.SIGNATURES;
            if ((z ? findMatchingSignature(packageInfo, trustedSignatureArr) : findMatchingSignature(packageInfo, trustedSignatureArr[0])) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires exactly one signer. Several signers give null and log a warning, so multi-signer
     * packages never match.
     */
    public static final TrustedSignature findMatchingSignature(PackageInfo packageInfo, TrustedSignature... trustedSignatureArr) {
        Signature[] signatureArr = packageInfo.signatures;
        if (signatureArr == null) {
            return null;
        }
        if (signatureArr.length != 1) {
            Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
            return null;
        }
        SignatureBytes signatureBytes = new SignatureBytes(packageInfo.signatures[0].toByteArray());
        for (int i = 0; i < trustedSignatureArr.length; i++) {
            if (trustedSignatureArr[i].equals(signatureBytes)) {
                return trustedSignatureArr[i];
            }
        }
        return null;
    }

    /**
     * Returns null if the alias is absent or does not hold a private key. The chain is DER bytes,
     * or empty if the keystore has none. store is always "android".
     */
    public KeyMaterial loadDeviceKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        KeyStore.Entry entry = keyStore.getEntry("MelteNia-device-v1", null);
        KeyStore.PrivateKeyEntry privateKeyEntry = entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
        if (privateKeyEntry == null) {
            return null;
        }
        Certificate[] certificateChain = keyStore.getCertificateChain("MelteNia-device-v1");
        Collection chain;
        if (certificateChain != null) {
            ArrayList arrayList = new ArrayList(certificateChain.length);
            chain = arrayList;
            for (Certificate certificate : certificateChain) {
                arrayList.add(certificate.getEncoded());
            }
        } else {
            chain = Collections.EMPTY_LIST;
        }
        KeyMaterial keyMaterial = new KeyMaterial();
        keyMaterial.entry = privateKeyEntry;
        keyMaterial.chain = chain;
        byte[] encoded = privateKeyEntry.getCertificate().getPublicKey().getEncoded();
        Checks.requireNonNullNamed(encoded, "getEncoded(...)");
        keyMaterial.publicKey = encoded;
        keyMaterial.store = "android";
        return keyMaterial;
    }

    @Override
    public String toString() {
        int i = this.mode;
        // Mode 3 prints as "kotlin.Unit"; other modes use the default text.
        return i != 3 ? super.toString() : "kotlin.Unit";
    }

    public KeyStoreMode(int i) {
        this.mode = i;
    }
}
