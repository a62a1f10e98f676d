/*
 * Marks a keystore key as StrongBox-backed. On a device without StrongBox, key generation with
 * this builder then fails with StrongBoxUnavailableException.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Builder calls that exist only from API 28 on, kept apart so older devices never load them.
 */
public final class KeyGenHelper {
    private KeyGenHelper() {
    }

    public static void setStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
