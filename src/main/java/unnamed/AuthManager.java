/*
 * Restores, creates and stores the access token for a signed-in session. The constructor reads the
 * saved "token" preference, splits it at the dot, and decrypts it with AES-GCM using the key from
 * TokenStorage. newPkcePair makes a random verifier and its SHA-256 challenge for the sign-in
 * flow. exchangeAuthCode later sends a flow and verifier to the server, checks the token it gets
 * back, and replaces accessToken. Depending on remember-me, it either saves the token through
 * TokenStorage or deletes any saved copy.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

// Signed-in session on top of ApiClient: holds the access token, which is kept
// encrypted in TokenStorage when remember-me is on and discarded otherwise.
public final class AuthManager {
    public volatile PendingExchange pendingExchange;
    public volatile PendingExchange pendingRefresh;
    public final ApiClient client;
    public final TokenStorage storage;
    public final String deviceName;
    public static final Set DEVICE_ERROR_CODES = KotlinSupport.setOf(new String[]{"DEVICE_REMOVED", "DEVICE_LIMIT", "DEVICE_UNKNOWN"});
    /**
     * Holds "" when nothing was restored or decryption failed. It is volatile so that a value
     * written by exchangeAuthCode on one thread is seen by readers on other threads.
     */
    public volatile String accessToken;

    public AuthManager(ApiClient client, TokenStorage storage, String deviceName) {
        String string;
        KotlinSupport.checkNotNullParameter(deviceName, "deviceName");
        this.client = client;
        this.storage = storage;
        this.deviceName = deviceName;
        // A null result means no token was ever saved, so decryption is skipped.
        String string2 = ((SharedPreferences) storage.preferences).getString("token", null);
        if (string2 != null) {
            try {
                // Stored as "<iv>.<ciphertext>".
                List parts = StringUtils.split(string2, new char[]{'.'});
                int[] decodeTable = Encoding.DECODE_TABLE;
                // A stored value with no dot makes parts.get(1) throw. The catch below treats that
                // the same as a failed decryption.
                byte[] iv = Encoding.decode((String) parts.get(0));
                byte[] blob = Encoding.decode((String) parts.get(1));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // Mode 2 is Cipher.DECRYPT_MODE, with a 128-bit authentication tag. If the
                // ciphertext or IV was altered, or the key changed, doFinal throws.
                cipher.init(2, TokenStorage.getKey(), new GCMParameterSpec(128, iv));
                string = new String(cipher.doFinal(blob), TextEncodings.UTF_8);
            } catch (Exception unused) {
                ((SharedPreferences) storage.preferences).edit().remove("token").apply();
                string = "";
            }
        } else {
            string = "";
        }
        this.accessToken = string;
    }

    public static ValuePair newPkcePair() throws NoSuchAlgorithmException {
        String strEncode;
        String strEncode2;
        byte[] bArr;
        // The verifier is built from 48 bytes of SecureRandom output.
        byte[] bytes = new byte[48];
        new SecureRandom().nextBytes(bytes);
        strEncode = Encoding.encode(bytes);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // The challenge is the SHA-256 hash of the encoded verifier's UTF-8 text, not of the raw
        // random bytes. Both strings go into the pair as (verifier, challenge).
        byte[] bytes2 = strEncode.getBytes(TextEncodings.UTF_8);
        KotlinSupport.checkNotNullExpressionValue(bytes2, "getBytes(...)");
        bArr = messageDigest.digest(bytes2);
        KotlinSupport.checkNotNullExpressionValue(bArr, "digest(...)");
        strEncode2 = Encoding.encode(bArr);
        return new ValuePair(strEncode, strEncode2);
    }

    public final SessionInfo exchangeAuthCode(String flow, String verifier, boolean rememberMe) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, PlatformException {
        JSONObject jSONObjC = ApiClient.send(this.client, "auth/exchange", null, new JSONObject().put("flow", flow).put("verifier", verifier), 2);
        String string = jSONObjC.optString("token");
        // The token must be exactly 43 characters, each a letter, digit, "_" or "-". A missing
        // token comes back from optString as "" and fails this check. A failure throws a 502
        // INVALID_RESPONSE before any state changes.
        if (!Pattern.compile("[A-Za-z0-9_-]{43}").matcher(string).matches()) {
            throw new PlatformException("INVALID_RESPONSE", 502, 0, "", "");
        }
        // The account is parsed before the token is assigned, so if parsing throws, the previous
        // session stays in place.
        SessionInfo sessionInfoParseAccount = ClientBuilder.parseAccount(jSONObjC);
        this.accessToken = string;
        if (rememberMe) {
            this.storage.storeToken(string);
        } else {
            ((SharedPreferences) this.storage.preferences).edit().remove("token").apply();
        }
        return sessionInfoParseAccount;
    }
}
