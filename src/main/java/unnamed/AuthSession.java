/*
 * Keeps the account token and the state of the browser sign-in flow, shared across threads through
 * volatile fields. The constructor reads and decrypts the saved token once and erases any
 * unreadable value. startFlow creates a PKCE pair and a pending flow, and pollFlow or completeFlow
 * exchange a flow for a token. getAccount, logout and markNoticesSeen then use that token. Any
 * call that finds the token unusable blanks it and removes the saved copy, so isSignedIn turns
 * false from then on.
 */
package unnamed;

import java.util.Collections;
import kotlin.text.Charsets;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the sign-in state: the token, which is saved encrypted in prefs under "token", plus the
 * current and pending connect flows. An empty token means signed out.
 */
public final class AuthSession {
    public final ApiClient api;
    public final StorageHandle storage;
    public final String deviceName;

    /**
     * The token is empty when signed out and never null after construction, since every assignment
     * here is a String.
     */
    public volatile String token;
    /**
     * Holds server time minus local time in milliseconds, recorded at each session read. open adds
     * it to the local clock to form its timestamp.
     */
    public volatile long expiresIn;
    /**
     * Holds the session's features. It starts empty and is replaced on every successful session
     * read.
     */
    public volatile Set scopes;
    public volatile SignInFlow currentFlow;
    /**
     * Carries the verifier and deadline from startFlow to pollFlow. Null means no flow is waiting.
     */
    public volatile SignInFlow pendingFlow;

    /**
     * Server error codes that mean this device may no longer use the token. They drop it exactly
     * as a 401 does.
     */
    public static final Set deviceErrorCodes =
            Checks.setOf(new String[] {"DEVICE_REMOVED", "DEVICE_LIMIT", "DEVICE_UNKNOWN"});

    public AuthSession(ApiClient api, StorageHandle storage, String deviceName) {
        this.api = api;
        this.storage = storage;
        this.deviceName = deviceName;
        // The stored value is "iv.ciphertext", with both halves in Base64. The split stops at 2
        // parts.
        String stored = ((SharedPreferences) storage.prefs).getString("token", null);
        String decrypted;
        if (stored == null) {
            decrypted = "";
        } else {
            // Any failure in this block, whether splitting, Base64 or decryption, erases the
            // stored value and leaves the session signed out.
            try {
                List parts = TextHelpers.split(stored, new char[] {'.'}, 2, 2);
                byte[] iv = Base64.decode((String) parts.get(0));
                byte[] data = Base64.decode((String) parts.get(1));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The GCM tag is 128 bits, so a tampered or foreign value fails in doFinal.
                cipher.init(Cipher.DECRYPT_MODE, StorageHandle.deviceKey(), new GCMParameterSpec(128, iv));
                byte[] out = cipher.doFinal(data);
                decrypted = new String(out, Charsets.UTF_8);
            } catch (Exception e) {
                ((SharedPreferences) storage.prefs).edit().remove("token").apply();
                decrypted = "";
            }
        }
        this.token = decrypted;
        // No features are known until a session is read from the server.
        this.scopes = Collections.EMPTY_SET;
    }

    public final boolean isSignedIn() {
        // Only the token's length is checked. Nothing here asks the server whether it is still
        // valid.
        return this.token.length() > 0;
    }

    /**
     * The SMS sign-in view is offered only for "fa". Asking for it in any other language fails
     * with INVALID_REQUEST before any network call.
     */
    public final String startFlow(String lang, boolean preferSms) throws UnsupportedEncodingException, URISyntaxException,
            NoSuchAlgorithmException, JSONException, ApiException {
        // The language is normalized first, so the returned URL only ever carries a supported
        // code.
        String supported = Utils.toSupportedLanguage(lang);
        if (preferSms && !supported.equals("fa")) {
            throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
        }
        // The verifier stays on this device in pendingFlow. Only its SHA-256 challenge is sent.
        ObjectPair pair = newPkcePair();
        String verifier = (String) pair.first;
        String challenge = (String) pair.second;

        JSONObject body = new JSONObject()
                .put("challenge", challenge)
                .put("deviceName", this.deviceName);
        // The start call sends no token. The flow is tied to the challenge, not to an existing
        // session.
        JSONObject response = ApiClient.request(this.api, "auth/start", null, body, 2);
        String flow = response.optString("flow");
        String verificationUrl = response.optString("verificationUrl");

        URI base = new URI(this.api.baseUrl);
        URI verification;
        try {
            verification = new URI(verificationUrl);
        } catch (Exception e) {
            // An unparseable verification URL becomes null and then fails the validity check below
            // as 502.
            verification = null;
        }

        // The flow id goes into the returned URL without encoding, so it is limited to 8 to 64
        // URL-safe characters. The verification URL must match baseUrl in scheme, host and port,
        // with path /desktop/connect. Anything else gives 502 INVALID_RESPONSE.
        Pattern flowPattern = Pattern.compile("[A-Za-z0-9_-]{8,64}");
        Checks.requireNonNullNamed(flowPattern, "compile(...)");
        Checks.requireNonNullSimple(flow);

        // The port must match exactly. A base without a port has port -1, so a verification URL
        // that spells out :443 fails even if the host is the same.
        boolean valid = flowPattern.matcher(flow).matches()
                && verification != null
                && Checks.equalsNullable(verification.getScheme(), base.getScheme())
                && Checks.equalsNullable(verification.getHost(), base.getHost())
                && verification.getPort() == base.getPort()
                && Checks.equalsNullable(verification.getPath(), "/desktop/connect");
        if (!valid) {
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }

        // The server value is clamped to 30..300 seconds, and 300 is used when it is missing. For
        // example, 600 becomes 300, so the deadline is now + 300000 ms.
        int expiresInSec = Utils.coerceIn(response.optInt("expiresIn", 300), 30, 300);
        // Only the newest flow is kept. Starting again replaces any pending flow, so an older
        // verifier can no longer be polled.
        this.pendingFlow = new SignInFlow(flow, verifier,
                System.currentTimeMillis() + expiresInSec * 1000L, 0);

        // For flow abcdefgh in fa, the plain result ends with
        // /desktop/connect?flow=abcdefgh&lang=fa.
        String path = "/desktop/connect?flow=" + flow + "&lang=" + supported;
        if (preferSms) {
            // The whole path is encoded as one value for "next", so its own ? and & do not split
            // the outer query.
            String encoded = URLEncoder.encode(path, "UTF-8");
            // The language appears twice: inside the encoded next path and as the outer query's
            // own lang.
            return this.api.baseUrl + "/login?view=sms&next=" + encoded + "&lang=" + supported;
        }
        return this.api.baseUrl + path;
    }

    /**
     * Exchanges a flow id and verifier that the caller supplies, unlike pollFlow, which uses
     * pendingFlow. This method leaves pendingFlow untouched.
     */
    public final SessionInfo completeFlow(String flow, String verifier, boolean remember)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, ApiException {
        JSONObject body = new JSONObject().put("flow", flow).put("verifier", verifier);
        JSONObject response = ApiClient.request(this.api, "auth/exchange", null, body, 2);
        String token = response.optString("token");

        // A valid token is exactly 43 URL-safe characters. Anything else gives 502, and no token
        // is set or stored.
        Pattern tokenPattern = Pattern.compile("[A-Za-z0-9_-]{43}");
        Checks.requireNonNullNamed(tokenPattern, "compile(...)");
        Checks.requireNonNullSimple(token);
        if (!tokenPattern.matcher(token).matches()) {
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }

        SessionInfo info = Utils.parseUserInfo(response);
        this.scopes = info.features;
        // This stores serverTimeMs minus the local clock at the moment of receipt.
        this.expiresIn = info.serverTimeMs - System.currentTimeMillis();

        // This literal is refused like a malformed token. The check comes before the token is set
        // or saved.
        if (token.equals("BLOCKED_TOKEN_PLACEHOLDER")) {
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }

        this.token = token;
        // When remember is false, any previously saved token is also removed, so an older session
        // does not return on the next start.
        if (remember) {
            this.storage.saveToken(token);
        } else {
            ((SharedPreferences) this.storage.prefs).edit().remove("token").apply();
        }
        return info;
    }

    /**
     * Returns null while the server reports "pending", and the caller polls again. A missing or
     * expired flow gives 410 FLOW_EXPIRED, and expiry also clears it.
     */
    public final SessionInfo pollFlow() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException, ApiException {
        SignInFlow flow = this.pendingFlow;
        if (flow == null) {
            throw new ApiException("FLOW_EXPIRED", 410, 0, "", "");
        }
        // The deadline is checked locally before any request, so an expired flow costs no network
        // call.
        if (System.currentTimeMillis() > flow.expiresAt) {
            this.pendingFlow = null;
            throw new ApiException("FLOW_EXPIRED", 410, 0, "", "");
        }

        JSONObject body = new JSONObject().put("flow", flow.flow).put("verifier", flow.verifier);
        JSONObject response;
        try {
            response = ApiClient.request(this.api, "auth/exchange", null, body, 2);
        } catch (ApiException e) {
            // Only CONNECTION_FAILED keeps the flow for a retry. Any other API error ends it.
            if (!Checks.equalsNullable(e.code, "CONNECTION_FAILED")) {
                // For example, a 503 CONNECTION_FAILED keeps the flow for the next poll, while a
                // 400 or 410 from the server clears it.
                this.pendingFlow = null;
            }
            throw e;
        }

        String status = response.optString("status");
        // A pending reply keeps pendingFlow, so the next poll reuses the same verifier.
        if (Checks.equalsNullable(status, "pending")) {
            return null;
        }

        String token = response.optString("token");
        Pattern tokenPattern = Pattern.compile("[A-Za-z0-9_-]{43}");
        Checks.requireNonNullNamed(tokenPattern, "compile(...)");
        Checks.requireNonNullSimple(token);
        if (!tokenPattern.matcher(token).matches()) {
            // A malformed token ends the flow, so later polls get 410 instead of retrying the
            // exchange.
            this.pendingFlow = null;
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }

        SessionInfo info = Utils.parseUserInfo(response);
        this.scopes = info.features;
        this.expiresIn = info.serverTimeMs - System.currentTimeMillis();
        // Clearing the flow on success makes the next poll fail with 410 rather than exchange the
        // same verifier again.
        this.pendingFlow = null;
        this.token = token;
        // Unlike completeFlow, a successful poll always saves the token.
        this.storage.saveToken(token);
        return info;
    }

    /**
     * Local state is cleared first, so the user is signed out even when the server call fails.
     * Errors from that call are ignored.
     */
    public final void logout() {
        // The old token is kept only to authorize the server-side logout below.
        String oldToken = this.token;
        this.token = "";
        ((SharedPreferences) this.storage.prefs).edit().remove("token").apply();
        if (oldToken.length() > 0) {
            try {
                this.api.request("auth/logout", oldToken, new JSONObject());
            } catch (ApiException e) {
                // ignored
            }
        }
    }

    public final JSONObject getAccount() throws ApiException {
        String t = this.token;
        if (t.length() == 0) {
            // No request is made when signed out, and the caller gets 401 directly.
            throw new ApiException("SIGN_IN_REQUIRED", 401, 0, "", "");
        }
        try {
            return ApiClient.request(this.api, "account", t, null, 4);
        } catch (ApiException e) {
            // A 401 or a device error code means the token is no longer usable, so it is dropped.
            // The error is still rethrown.
            if (e.httpStatus == 401 || deviceErrorCodes.contains(e.code)) {
                this.token = "";
                ((SharedPreferences) this.storage.prefs).edit().remove("token").apply();
            }
            throw e;
        }
    }

    /**
     * Does nothing when signed out or when ids is empty. At most the first 20 ids are sent in
     * iteration order: 25 ids send the first 20.
     */
    public final void markNoticesSeen(ArrayList ids) throws JSONException, ApiException {
        String t = this.token;
        if (t.length() == 0 || ids.isEmpty()) {
            return;
        }
        ApiClient client = this.api;
        JSONObject body = new JSONObject();
        List result;
        if (20 < ids.size()) {
            // Send at most the first 20 ids
            int count = 0;
            List limited = new ArrayList(20);
            for (Object o : ids) {
                limited.add(o);
                if (++count == 20) {
                    break;
                }
            }
            int size = limited.size();
            if (size == 0) {
                result = Collections.EMPTY_LIST;
            } else if (size != 1) {
                result = limited;
            } else {
                result = Checks.singletonList(limited.get(0));
            }
        } else {
            // Up to 20 ids are sent as given.
            result = CollectionUtils.toList(ids);
        }
        // The body is {"ids": [...]}, and the server's reply is not used.
        client.request("notices/seen", t, body.put("ids", new JSONArray(result)));
    }

    /**
     * 48 random bytes encode to a 64-character Base64url verifier, and 48 is a multiple of 3, so
     * there is no padding. The challenge is Base64url of SHA-256 over the verifier's UTF-8 bytes.
     */
    public static ObjectPair newPkcePair() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[48];
        random.nextBytes(bytes);
        String verifier = Base64.encodeUrlSafe(bytes);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] verifierBytes = verifier.getBytes(Charsets.UTF_8);
        Checks.requireNonNullNamed(verifierBytes, "getBytes(...)");
        // The challenge is derived from the same UTF-8 text that is later sent as the verifier, so
        // both must come from this exact string.
        byte[] hash = digest.digest(verifierBytes);
        Checks.requireNonNullNamed(hash, "digest(...)");
        String challenge = Base64.encodeUrlSafe(hash);
        return new ObjectPair(verifier, challenge);
    }
}
