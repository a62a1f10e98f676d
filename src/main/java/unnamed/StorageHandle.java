/*
 * Owns the app's private SharedPreferences and the keystore AES key that encrypts the remembered
 * token. saveToken gets or creates the key through deviceKey, encrypts the token with AES-GCM, and
 * stores the IV and ciphertext together as one string under "token". Reading it back needs the
 * same alias and that IV.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import kotlin.text.Charsets;

/**
 * The app's preferences and the device-keystore key that seals the remembered token in them; the
 * token is stored as "iv.ciphertext", both halves in Base64.
 */
public final class StorageHandle {
    /**
     * Changing this alias would make deviceKey create a new key, leaving tokens sealed with the
     * old key unreadable.
     */
    public static final String TOKEN_KEY_ALIAS = "MelteNia-token-v1";

    public final int kind;
    public final Object prefs;

    public StorageHandle(int kind, Context context) {
        this.kind = kind;
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        this.prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** The AES-256 key in the device keystore, made on first use. */
    public static SecretKey deviceKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before aliases can be queried.
        keyStore.load(null);
        // An existing key is reused, so every saved token is sealed with the same key.
        if (keyStore.containsAlias(TOKEN_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(TOKEN_KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding. Ciphers in other modes cannot use it.
        generator.init(new KeyGenParameterSpec.Builder(TOKEN_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    /** Seals token with the device key and keeps it under "token". */
    public final void saveToken(String token) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Encrypt mode is initialised without an IV, so the keystore generates a random one per
        // call; getIV reads it back afterwards.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey());
        // doFinal appends the 16-byte GCM tag, so a 40-byte token gives 56 sealed bytes.
        byte[] sealed = cipher.doFinal(token.getBytes(Charsets.UTF_8));
        // The IV is stored with the ciphertext because decryption needs the same IV. apply writes
        // the preference asynchronously.
        String value = Base64.encodeUrlSafe(cipher.getIV()) + "." + Base64.encodeUrlSafe(sealed);
        ((SharedPreferences) prefs).edit().putString("token", value).apply();
    }
}
