/*
 * Registers a hardware-backed device signing key with the server for one auth token. The token is
 * hashed, and a matching hash in registeredFor with a key still in the keystore returns that key
 * at once. Otherwise the key is rebuilt: fetch a challenge, delete the old key, generate a new EC
 * key trying weaker configurations in turn, then send the public key, a signature and the
 * certificate chain. Only after the upload succeeds are the hash and the key recorded, in memory
 * and in preferences, so a failed upload leads to a fresh registration on the next call.
 */
package unnamed;

import kotlin.text.Charsets;
import com.meltenia.app.MainActivity;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceKeyManager {
    public final ApiClient apiClient;
    public final Platform platform;
    public final KeyStoreMode keyStore;
    /**
     * SHA-256 hex of the token the stored key was last registered for; it is read from preferences
     * at construction, so the cache survives restarts.
     */
    public volatile String registeredFor;

    public final KeyMaterial ensureDeviceKey(String token) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, JSONException, ApiException {
        Checks.requireNonNullParam(token, "token");
        byte[] bytes = token.getBytes(Charsets.UTF_8);
        Checks.requireNonNullNamed(bytes, "getBytes(...)");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        Checks.requireNonNullNamed(digest, "digest(...)");
        // The raw token is never stored; only this 64-character hex digest is compared and
        // persisted.
        String tokenHash = ByteArrayUtils.encodeBytes(digest, ByteFormatter.HEX);
        // A matching hash is not enough on its own: if the keystore entry has gone, the code falls
        // through and registers a new key.
        if (Checks.equalsNullable(this.registeredFor, tokenHash)) {
            KeyMaterial cached = this.keyStore.loadDeviceKey();
            if (cached != null) {
                return cached;
            }
        }
        // optString yields an empty string when the field is missing, which the length check then
        // rejects as an invalid response.
        String challenge = ApiClient.request(this.apiClient, "device-key/challenge", token, null, 4).optString("challenge");
        int length = challenge.length();
        // Accepts challenges of 16 to 200 characters: a 15-character or 201-character challenge
        // ends in INVALID_RESPONSE with status 502, while 16 or 200 goes ahead.
        if (16 <= length && length < 201) {
            KeyStoreMode keyHelper = this.keyStore;
            byte[] challengeBytes = challenge.getBytes(Charsets.UTF_8);
            Checks.requireNonNullNamed(challengeBytes, "getBytes(...)");
            KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
            androidKeyStore.load(null);
            // Removes any earlier key under the alias, so loadDeviceKey below can only return the
            // key generated in this call.
            if (androidKeyStore.containsAlias("MelteNia-device-v1")) {
                androidKeyStore.deleteEntry("MelteNia-device-v1");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // (StrongBox, attestation) combinations, tried in order until one key can be generated
            ObjectPair[] attempts = new ObjectPair[3];
            Boolean yes = Boolean.TRUE;
            attempts[0] = new ObjectPair(yes, yes);
            Boolean no = Boolean.FALSE;
            attempts[1] = new ObjectPair(no, yes);
            attempts[2] = new ObjectPair(no, no);
            boolean generated = false;
            for (ObjectPair attempt : (List<ObjectPair>) CollectionUtils.toList(attempts)) {
                boolean strongBox = (Boolean) attempt.first;
                boolean attest = (Boolean) attempt.second;
                // Stops at the first configuration that succeeded; for example, a device without
                // StrongBox fails the first pair and succeeds with (false, true).
                if (generated) {
                    break;
                }
                try {
                    generator.initialize(KeyStoreMode.createKeySpec(challengeBytes, strongBox, attest));
                    generator.generateKeyPair();
                    generated = true;
                } catch (Exception e) {
                    // fall through to the next, weaker configuration
                }
            }
            // All three configurations threw, so no key exists under the alias.
            if (!generated) {
                throw new ApiException("DEVICE_KEY_UNAVAILABLE", 0, 0, "", "");
            }
            // Generation stored the key under the fixed alias, so it is read back from the
            // keystore rather than from the generated pair.
            KeyMaterial key = keyHelper.loadDeviceKey();
            if (key != null) {
                JSONObject body = new JSONObject().put("publicKey", Base64.encodeUrlSafe((byte[]) key.publicKey)).put("challenge", challenge).put("store", key.store);
                // The signed message binds the fixed prefix, the token hash and the server
                // challenge, separated by '|'.
                byte[] signed = ("ICTO-DEVICE-KEY-V1|" + tokenHash + "|" + challenge).getBytes(Charsets.UTF_8);
                Checks.requireNonNullNamed(signed, "getBytes(...)");
                body.put("signature", Base64.encodeUrlSafe(key.sign(signed)));
                List<byte[]> chain = (List<byte[]>) key.chain;
                ArrayList encodedChain = new ArrayList(CollectionUtils.collectionSize(chain));
                for (byte[] certificate : chain) {
                    encodedChain.add(Base64.encodeUrlSafe(certificate));
                }
                // Must return without throwing before the hash is recorded; if it throws,
                // registeredFor keeps its old value.
                this.apiClient.request("device-key", token, body.put("chain", new JSONArray(encodedChain)));
                this.registeredFor = tokenHash;
                ((MainActivity) this.platform).savePreference("deviceKeyFor", tokenHash);
                return key;
            }
            // The key could not be read back after generation.
            throw new ApiException("DEVICE_KEY_UNAVAILABLE", 0, 0, "", "");
        }
        throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
    }

    public DeviceKeyManager(ApiClient apiClient, Platform platform) {
        KeyStoreMode keyHelper = KeyStoreMode.DEVICE_KEYS;
        Checks.requireNonNullParam(platform, "platform");
        this.apiClient = apiClient;
        this.platform = platform;
        this.keyStore = keyHelper;
        // Restores the last registered token hash; the keystore is always the DEVICE_KEYS mode.
        this.registeredFor = ((MainActivity) platform).getPrefString("deviceKeyFor");
    }
}
