/*
 * Dispatches named requests from the web page to sign-in, catalog, document and update work,
 * returning a JSONObject for each. handleRequest is the single entry point: it validates params,
 * calls AuthSession, CatalogLoader or ApiClient, and posts anything that touches the screen to the
 * activity through runOnUiThread. Opening a document obtains its 32-byte key through either a
 * signed ECDH exchange or a plain request, then downloads and extracts the package and parks the
 * files in the BookStore under a random ticket until "release". Failures surface as ApiException
 * with a code and an HTTP-style status, rethrown unchecked to the caller.
 */
package unnamed;

import java.util.Collections;
import kotlin.text.Charsets;
import android.content.Context;

import com.meltenia.app.DownloadListener;
import com.meltenia.app.MainActivity;
import com.meltenia.app.ProgressReporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles calls from the web page: preferences, sign-in, catalog, sealed document opening and update checks.
 */
public final class BridgeCore {

    /**
     * This set has a single element, so getPref and setPref refuse every other key.
     */
    public static final Set languageKeys = Checks.setOf("language");
    /**
     * These are the only language codes setPref will store.
     */
    public static final Set allowedLanguages = Checks.setOf(new String[]{"fa", "tr", "en"});
    /**
     * A loose shape check: something, "@", something, ".", something, with no spaces.
     */
    public static final TextPattern emailPattern = new TextPattern("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    public static final TextPattern phonePattern = new TextPattern("\\+?[0-9]{5,15}");

    /**
     * Volatile so that a check from another thread sees that the launch flag was already sent.
     */
    public volatile boolean updateLaunched;
    /**
     * Base URL for openSite links. Trailing slashes are trimmed when a path is appended.
     */
    public final String siteUrl;
    /**
     * Sent with the update check and reported by the info request.
     */
    public final String currentVersion;
    public final ApiClient httpClient;
    public final AuthSession accountManager;
    public final CatalogLoader documentStore;
    public final Platform platform;
    /**
     * Base64 public keys tried in order when checking an update signature. An empty list means no
     * release can ever verify.
     */
    public final List<String> updateKeys;

    public BridgeCore(ApiClient httpClient, AuthSession accountManager, CatalogLoader documentStore, Platform platform) {
        // The keys always come from UpdateKeys.ENTRIES, never from a constructor argument.
        List<String> updateKeys = UpdateKeys.ENTRIES;
        Checks.requireNonNullParam(platform, "platform");
        Checks.requireNonNullParam(updateKeys, "updateKeys");
        this.siteUrl = "https://app.example";
        this.currentVersion = "1.4.4";
        this.httpClient = httpClient;
        this.accountManager = accountManager;
        this.documentStore = documentStore;
        this.platform = platform;
        this.updateKeys = updateKeys;
    }

    public final String currentLanguage() {
        // The stored preference passes through Utils.toSupportedLanguage, the same normalization
        // startFlow applies.
        return Utils.toSupportedLanguage(((MainActivity) this.platform).getPrefString("language"));
    }

    /**
     * Farsi-only features (SMS sign-in) are refused with 400 in every other language.
     */
    public final void requireFarsi() throws ApiException {
        if (!currentLanguage().equals("fa")) {
            throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
        }
    }

    /**
     * Premium mode follows the outcome: it is turned off if the work throws and set from the
     * returned session otherwise. The exception is rethrown.
     */
    public final SessionInfo runSession(SessionSupplier work) {
        Platform platform = this.platform;
        SessionInfo it;
        try {
            // work is a LoginSupplier, a SmsVerifySupplier or AssetLoader variant 2, and each
            // returns a SessionInfo.
            it = (SessionInfo) work.get();
        } catch (Throwable it2) {
            ((MainActivity) platform).setPremiumMode(false);
            // Because Throwable is caught, premium mode is turned off even for runtime errors
            // before the same object propagates.
            throw it2;
        }
        // Premium mode is on only when Utils.isAdminOrPaid accepts the session.
        boolean admin = Utils.isAdminOrPaid(it);
        ((MainActivity) platform).setPremiumMode(admin);
        return it;
    }

    /**
     * Asks the server for the latest android release and reports the state "available" only when
     * every field and the signature check out.
     */
    public final JSONObject checkUpdate(boolean claimed) throws IOException, JSONException, ApiException {
        // "launch=1" is sent at most once per instance. The flag is set only after the request
        // succeeds, so a failed call lets the next claimed check send it again.
        boolean pretend = claimed && !this.updateLaunched;
        // The version compared is this instance's own, so nothing in the request params can change
        // it.
        String current = this.currentVersion;
        Checks.requireNonNullParam(current, "current");
        // The version is URL-encoded, the platform is fixed to android, and no token is sent.
        JSONObject response = ApiClient.request(this.httpClient, "update?version=" + URLEncoder.encode(current, "UTF-8") + "&platform=android" + (pretend ? "&launch=1" : ""), null, null, 6);
        if (pretend) {
            this.updateLaunched = true;
        }
        List<String> keys = this.updateKeys;
        Checks.requireNonNullParam(current, "current");
        Checks.requireNonNullParam(keys, "keys");
        // A response that does not name the android platform is rejected as 502 before any field
        // is used.
        if (!Checks.equalsNullable(response.optString("platform"), "android")) {
            throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
        }
        String latest = response.optString("latest", "");
        // An unparseable "latest" is reported as JSON null and rules out any release.
        if (UpdateChecks.parseVersion(latest) == null) {
            latest = null;
        }
        String message = response.optString("message", "");
        Checks.requireNonNullNamed(message, "optString(...)");
        // The server message is shortened to the 400 limit whether or not an update exists.
        String truncated = TextHelpers.truncate(400, message);
        Boolean required = Boolean.valueOf(response.optBoolean("required", false));
        JSONObject release = response.optJSONObject("release");
        TypedHolder update = null;
        boolean verified = false;
        // A release object is ignored when latest did not parse, because latest is then null.
        if (release != null && latest != null) {
            List latestParts = UpdateChecks.parseVersion(latest);
            List currentParts = UpdateChecks.parseVersion(current);
            boolean newer = false;
            if (latestParts != null && currentParts != null) {
                // Only the first three components are compared, and the first difference decides.
                // For example, 1.5.0 against 1.4.4 is newer at index 1, while 1.4.3 against 1.4.4
                // is not. Equal versions are not newer.
                int i = 0;
                while (true) {
                    if (i >= 3) {
                        break;
                    }
                    if (((Number) latestParts.get(i)).intValue() != ((Number) currentParts.get(i)).intValue()) {
                        int latestPart = ((Number) latestParts.get(i)).intValue();
                        int currentPart = ((Number) currentParts.get(i)).intValue();
                        if (latestPart >= currentPart && latestPart != currentPart) {
                            newer = true;
                        }
                        break;
                    } else {
                        i++;
                    }
                }
            } else if ((latestParts != null || currentParts != null) && latestParts != null) {
                // This branch is reached when the current version did not parse. A parseable
                // latest against an unparseable current version counts as newer.
                newer = true;
            }
            if (newer) {
                JSONArray notesArray = release.optJSONArray("notes");
                List notes;
                if (notesArray != null) {
                    // At most 8 notes are read, each cut to 200. Empty notes are dropped after the
                    // cut, so fewer than 8 may remain even when more were sent.
                    int count = Math.min(notesArray.length(), 8);
                    ArrayList truncatedNotes = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        // A missing slot reads as an empty string and is dropped after the cut.
                        String note = notesArray.optString(i, "");
                        Checks.requireNonNullNamed(note, "optString(...)");
                        truncatedNotes.add(TextHelpers.truncate(200, note));
                    }
                    ArrayList nonEmptyNotes = new ArrayList<>();
                    for (Object note : truncatedNotes) {
                        if (((String) note).length() > 0) {
                            nonEmptyNotes.add(note);
                        }
                    }
                    notes = nonEmptyNotes;
                } else {
                    notes = Collections.EMPTY_LIST;
                }
                String version = release.optString("version", "");
                Checks.requireNonNullNamed(version, "optString(...)");
                // bytes defaults to 0, which fails the size range below, so a release without a
                // size is never offered.
                long size = release.optLong("bytes", 0L);
                String sha256 = release.optString("sha256", "");
                Checks.requireNonNullNamed(sha256, "optString(...)");
                String signature = release.optString("signature", "");
                Checks.requireNonNullNamed(signature, "optString(...)");
                String url = release.optString("url", "");
                Checks.requireNonNullNamed(url, "optString(...)");
                TypedHolder candidate = new TypedHolder(version, size, sha256, signature, notes, url);
                // A release whose version differs from "latest" is never offered.
                if (Checks.equalsNullable(version, latest)) {
                    // The size must be 1 to 62,914,560 bytes (60 × 1024 × 1024). The URL must be
                    // exactly the package path for this version.
                    if (1 <= size && size < 62914561L && UpdateChecks.sha256Pattern.matches(sha256) && UpdateChecks.signaturePattern.matches(signature) && Checks.equalsNullable(url, "/api/desktop/update/package/android/" + version)) {
                        try {
                            byte[] signatureBytes = Base64.decode(signature);
                            // These are the signed bytes: a domain tag, the platform, version,
                            // sha256 and size, joined by "\n". The size is written as a decimal
                            // number. The server's signer must build exactly this string.
                            byte[] signed = ("SampleApp-update-v1\nandroid\n" + version + "\n" + sha256 + "\n" + size).getBytes(Charsets.UTF_8);
                            // For example, for version 1.5.0, hash h and a 1000-byte package, the
                            // signed text ends with the lines android, 1.5.0, h and 1000.
                            Checks.requireNonNullNamed(signed, "getBytes(...)");
                            // Any one key that verifies is enough. A key that fails to decode is
                            // skipped, while a malformed signature fails the whole check below.
                            if (!keys.isEmpty()) {
                                Iterator it = keys.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    try {
                                        // verify receives the decoded key, the signed bytes and
                                        // the decoded signature. The first key that returns true
                                        // ends the loop.
                                        if (SignatureVerifier.verify(Base64.decode((String) it.next()), signed, signatureBytes)) {
                                            verified = true;
                                            break;
                                        }
                                    } catch (IllegalArgumentException e) {
                                        // A malformed key is skipped; the next one is tried.
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            // Reached when the signature itself cannot be decoded, so no key is
                            // tried.
                            verified = false;
                        }
                        // Only a release that passed every check and a signature is exposed.
                        // Otherwise the state is "none", even though "latest" may still be
                        // reported.
                        if (verified) {
                            update = candidate;
                        }
                    }
                }
            }
        }
        // "required" and "message" are returned whether or not a release is available. Size, hash
        // and URL are not passed on.
        JSONObject result = new JSONObject().put("state", update != null ? "available" : "none").put("current", this.currentVersion).put("latest", latest == null ? JSONObject.NULL : latest).put("required", required.booleanValue()).put("message", truncated);
        // The result above always carries current, latest (JSON null when it did not parse),
        // required and message. release is added only here.
        if (update != null) {
            // update.target holds the version and update.data the notes, matching the order of the
            // TypedHolder arguments built above.
            JSONObject releaseJson = new JSONObject().put("version", (String) update.target);
            List releaseNotes = (List) update.data;
            result.put("release", releaseJson.put("notes", new JSONArray(releaseNotes)));
        }
        Checks.requireNonNullSimple(result);
        return result;
    }

    /**
     * Asks the server to send a sign-in SMS and returns how many seconds the page must wait before
     * it may ask again.
     */
    private JSONObject smsRequest(JSONObject params) throws Exception {
        // Outside fa this is refused with 400 before any trimming or network call.
        requireFarsi();
        JSONObject result = new JSONObject();
        AuthSession authSession = this.accountManager;
        String phone = params.optString("phone");
        Checks.requireNonNullNamed(phone, "optString(...)");
        String trimmedPhone = TextHelpers.trim(phone).toString();
        // After trimming, the phone must be 1 to 24 characters. Format is left to the server.
        if (trimmedPhone.length() == 0 || trimmedPhone.length() > 24) {
            throw new ApiException("PHONE_INVALID", 400, 0, "", "");
        }
        // This request is sent without a token, since the user is not yet signed in.
        JSONObject request = new JSONObject().put("action", "request").put("phone", trimmedPhone);
        // The server's resendAfter defaults to 60 and is clamped to 10..600. For example, 5
        // becomes 10 and 1000 becomes 600.
        JSONObject response = result.put("resendAfter", Utils.coerceIn(ApiClient.request(authSession.api, "/api/auth/account/desktop-sms", null, request, 2).optInt("resendAfter", 60), 10, 600));
        MainActivity mainActivity = (MainActivity) this.platform;
        // UI state must change on the main thread, so it goes through runOnUiThread.
        mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(true, mainActivity));
        Checks.requireNonNullSimple(response);
        return response;
    }

    /**
     * Opens a catalog document: resolves its key, downloads and extracts the package, and returns
     * a ticket with the kind and title. Progress is reported at 0.04, then from 0.1 to 0.82, then
     * at 0.95, with no final 1.0 report here.
     */
    private JSONObject open(JSONObject params, ProgressReporter progress, DownloadListener listener) throws Exception {
        CatalogLoader catalogLoader = this.documentStore;
        String id = params.optString("id");
        Checks.requireNonNullNamed(id, "optString(...)");
        String token = catalogLoader.settings.token;
        // An empty token means no sign-in, so the open fails with 401 before any network call.
        if (token.length() == 0) {
            throw new ApiException("SIGN_IN_REQUIRED", 401, 0, "", "");
        }
        // The catalog is loaded without forcing a refresh, and an id that is not in it gives 404
        // before any key request.
        CatalogItem catalogItem = (CatalogItem) catalogLoader.load(false).itemsById.get(id);
        if (catalogItem == null) {
            throw new ApiException("DOCUMENT_NOT_FOUND", 404, 0, "", "");
        }
        progress.report(0.04D, "key");
        DeviceKeyManager deviceKeyManager = catalogLoader.deviceKeyManager;
        byte[] unlockKey = null;
        // The sealed-key exchange runs only when a device key manager exists and the session has
        // the "sealed-keys" scope. Otherwise the plain key request below is used.
        if (deviceKeyManager != null && catalogLoader.settings.scopes.contains("sealed-keys")) {
            KeyMaterial signer;
            try {
                signer = deviceKeyManager.ensureDeviceKey(token);
            } catch (ApiException e) {
                // Only DEVICE_KEY_UNAVAILABLE falls back to the plain key request. Every other
                // device-key error aborts the open.
                if (!Checks.equalsNullable(e.code, "DEVICE_KEY_UNAVAILABLE")) {
                    throw e;
                }
                signer = null;
            }
            // A null signer, left by the fallback above, skips straight to the plain key request.
            if (signer != null) {
                // Only a hex SHA-256 of the token goes into the signed string. The token itself
                // still authorizes the HTTP request.
                byte[] tokenDigest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(Charsets.UTF_8));
                Checks.requireNonNullNamed(tokenDigest, "digest(...)");
                // The ts computed below approximates the server's clock. For example, if the
                // server ran 2,000 ms ahead at the last session read, expiresIn is 2,000 and ts is
                // now + 2,000.
                String tokenHash = ByteArrayUtils.encodeBytes(tokenDigest, ByteFormatter.HEX);
                // The timestamp is the current time plus the session's expiresIn. It is sent as
                // "ts" and is also part of the signed string.
                long timestamp = System.currentTimeMillis() + catalogLoader.settings.expiresIn;
                // A fresh P-256 key pair is made for each open. Only its public half leaves the
                // device, and its private half is used once for ECDH.
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC");
                keyPairGenerator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair keyPair = keyPairGenerator.generateKeyPair();
                byte[] encodedPublicKey = keyPair.getPublic().getEncoded();
                Checks.requireNonNullNamed(encodedPublicKey, "getEncoded(...)");
                // The ephemeral key is sent in standard Base64, while the server's key and the iv
                // and sealed fields are decoded as URL-safe Base64.
                String ephemeral = Base64.encodeStandard(encodedPublicKey);
                // 18 random bytes encode to exactly 24 URL-safe Base64 characters with no padding.
                // The same nonce string is later reused as the HKDF salt.
                byte[] nonceBytes = new byte[18];
                new SecureRandom().nextBytes(nonceBytes);
                String nonce = Base64.encodeUrlSafe(nonceBytes);
                // The signed string is "|"-joined: tag, document id, ephemeral public key, ts,
                // nonce and the encoded SHA-256 of the token. The token itself is never signed.
                // The field order must match what the server rebuilds.
                byte[] toSign = ("SAMPLE-SEALED-KEY-V1|" + id + "|" + ephemeral + "|" + timestamp + "|" + nonce + "|" + tokenHash).getBytes(Charsets.UTF_8);
                Checks.requireNonNullNamed(toSign, "getBytes(...)");
                // signer.sign returns the raw signature, which is sent in standard Base64.
                String signature = Base64.encodeStandard(signer.sign(toSign));
                JSONObject request = new JSONObject().put("ephemeral", ephemeral).put("ts", timestamp).put("nonce", nonce).put("signature", signature);
                Checks.requireNonNullNamed(request, "put(...)");
                // The reply must carry server, iv and sealed. getString throws JSONException if
                // any of them is missing, and that exception is not mapped to an ApiException
                // here.
                JSONObject sealedResponse = catalogLoader.client.request("packages/" + id + "/sealed-key", token, request);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                String server = sealedResponse.getString("server");
                Checks.requireNonNullNamed(server, "getString(...)");
                // The server's public key is X.509-encoded, the same encoding used for the
                // ephemeral key sent up.
                PublicKey serverKey = keyFactory.generatePublic(new X509EncodedKeySpec(Checks.decodeUrlSafeBase64(server)));
                KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
                keyAgreement.init(keyPair.getPrivate());
                keyAgreement.doPhase(serverKey, true);
                byte[] sharedSecret = keyAgreement.generateSecret();
                Checks.requireNonNullSimple(sharedSecret);
                byte[] salt = nonce.getBytes(Charsets.UTF_8);
                Checks.requireNonNullNamed(salt, "getBytes(...)");
                // info binds the derived key to this document id.
                byte[] info = "SAMPLE-KEY-WRAP-V1|".concat(id).getBytes(Charsets.UTF_8);
                Checks.requireNonNullNamed(info, "getBytes(...)");
                // HKDF-SHA256 (extract, then one expand block) derives the key that unwraps the sealed document key.
                Mac mac = Mac.getInstance("HmacSHA256");
                // HKDF extract uses the nonce text as salt, so each open derives a fresh key even
                // for the same document.
                mac.init(new SecretKeySpec(salt, "HmacSHA256"));
                byte[] pseudoRandomKey = mac.doFinal(sharedSecret);
                // This is the HKDF expand step with a single block: T(1) = HMAC(PRK, info ||
                // 0x01). That gives 32 bytes, exactly one AES-256 key, so no second block is
                // needed.
                mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
                mac.update(info);
                mac.update((byte) 1);
                byte[] expanded = mac.doFinal();
                Checks.requireNonNullSimple(pseudoRandomKey);
                // The pseudo-random key is wiped as soon as the expand step no longer needs it.
                ByteArrayUtils.wipe(pseudoRandomKey);
                Checks.requireNonNullSimple(expanded);
                // The HMAC-SHA256 output is already 32 bytes, so this copy keeps all of it.
                // Working on a copy lets the source array be wiped separately.
                byte[] wrapKey = Arrays.copyOf(expanded, 32);
                Checks.requireNonNullNamed(wrapKey, "copyOf(...)");
                ByteArrayUtils.wipe(expanded);
                try {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(wrapKey, "AES");
                    String iv = sealedResponse.getString("iv");
                    Checks.requireNonNullNamed(iv, "getString(...)");
                    // The GCM tag is 128 bits and the IV comes from the server as URL-safe Base64.
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, Checks.decodeUrlSafeBase64(iv)));
                    byte[] aad = id.getBytes(Charsets.UTF_8);
                    Checks.requireNonNullNamed(aad, "getBytes(...)");
                    // Using the document id as AAD makes a sealed key issued for a different id
                    // fail the tag check.
                    cipher.updateAAD(aad);
                    String sealed = sealedResponse.getString("sealed");
                    Checks.requireNonNullNamed(sealed, "getString(...)");
                    unlockKey = cipher.doFinal(Checks.decodeUrlSafeBase64(sealed));
                    // A key that decrypts correctly but is not 32 bytes fails as 502
                    // INVALID_RESPONSE, not INTEGRITY_ERROR, because that ApiException is not
                    // caught by the handler below.
                    if (unlockKey.length != 32) {
                        throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
                    }
                } catch (GeneralSecurityException e) {
                    // Every cipher failure here, including a failed tag check, becomes 502
                    // INTEGRITY_ERROR.
                    throw new ApiException("INTEGRITY_ERROR", 502, 0, "", "");
                } finally {
                    // The shared secret and wrap key are wiped whether unwrapping succeeds or
                    // throws.
                    ByteArrayUtils.wipe(sharedSecret);
                    ByteArrayUtils.wipe(wrapKey);
                }
            }
        }
        // This is the fallback path. A missing "key" field or undecodable Base64 becomes
        // INVALID_RESPONSE, and so does a key that is not 32 bytes.
        if (unlockKey == null) {
            // The plain request is used when there is no device key manager, when the session
            // lacks the sealed-keys scope, or when the device key is unavailable.
            JSONObject keyResponse = ApiClient.request(catalogLoader.client, "packages/" + id + "/key", token, null, 4);
            try {
                String key = keyResponse.getString("key");
                Checks.requireNonNullNamed(key, "getString(...)");
                unlockKey = Base64.decode(key);
            } catch (Exception e) {
                throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
            }
            if (unlockKey.length != 32) {
                throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
            }
        }
        String ticket;
        try {
            progress.report(0.1d, "download");
            // The catalog's expected package size and SHA-256 are passed along with the request.
            // Progress continues from 0.1 and is next reported at 0.82.
            byte[] downloaded = catalogLoader.client.download(id, token, catalogItem.packageBytes, catalogItem.packageSha256, new AssetLoader(3, progress), listener);
            progress.report(0.82d, "unlock");
            String mainAsset = mainAssetName(catalogItem.kind);
            LinkedHashMap entries;
            try {
                // Only the main asset for this kind is requested. Archive failures are reported as
                // INTEGRITY_ERROR, not passed through.
                entries = ArchiveReader.extract(downloaded, unlockKey, id, Checks.setOf(mainAsset));
            } catch (ArchiveException e) {
                throw new ApiException("INTEGRITY_ERROR", 502, 0, "", "");
            }
            // An archive that opens but lacks the main asset counts as an integrity failure too.
            if (!entries.containsKey(mainAsset)) {
                throw new ApiException("INTEGRITY_ERROR", 502, 0, "", "");
            }
            progress.report(0.95d, "render");
            BookStore bookStore = catalogLoader.bookStore;
            // The entry holds only the main asset, because extract was asked for that single name.
            BookEntry sessionTicket = new BookEntry(id, catalogItem.kind, catalogItem.title, entries);
            // The ticket is 16 random bytes, encoded. The extracted entries stay in the store
            // under it until a "release" call removes them.
            byte[] ticketBytes = new byte[16];
            new SecureRandom().nextBytes(ticketBytes);
            // 16 random bytes give a 32-character hex ticket.
            ticket = ByteArrayUtils.encodeBytes(ticketBytes, ByteFormatter.HEX);
            // The put comes last, so a failure at any earlier step leaves no ticket in the store.
            bookStore.entries.put(ticket, sessionTicket);
        } finally {
            // The unlock key is wiped on every exit, including download or extraction failure. The
            // extracted entries live on in the ticket.
            ByteArrayUtils.wipe(unlockKey);
        }
        // The unlock key has been wiped by this point, but the ticket stays usable because its
        // entries are already decrypted.
        JSONObject result = new JSONObject().put("ticket", ticket).put("kind", catalogItem.kind).put("title", catalogItem.title);
        Checks.requireNonNullSimple(result);
        return result;
    }

    /**
     * "board" and "guideline" have their own main asset. Any other kind, null included, opens
     * "document.pdf".
     */
    private static String mainAssetName(String kind) {
        return Checks.equalsNullable(kind, "board") ? "board-board.json" : Checks.equalsNullable(kind, "guideline") ? "board-viewer.html" : "document.pdf";
    }

    /**
     * Every method name maps to one action, and unknown names get 400. Whatever is thrown, checked
     * or not, reaches the caller unchanged.
     */
    public final JSONObject handleRequest(String method, JSONObject params, ProgressReporter progress, DownloadListener listener) {
        try {
            Checks.requireNonNullParam(method, "method");
            // Switching on a String needs method to be non-null, which is why the null check runs
            // first.
            switch (method) {
                case "account":
                    // Account reads use the stored token and may drop it on a 401.
                    return this.accountManager.getAccount();
                case "appConfig":
                    // The app configuration is fetched without a token.
                    return ApiClient.request(this.httpClient, "app-config", null, null, 6);
                case "browserLoginCancel":
                    // Only the pending browser flow is dropped. A token that is already stored is
                    // kept.
                    this.accountManager.pendingFlow = null;
                    return new JSONObject();
                case "browserLoginPoll": {
                    SessionInfo it;
                    try {
                        // This mirrors runSession, but a null result means the browser sign-in is
                        // still pending, not a failure.
                        it = this.accountManager.pollFlow();
                    } catch (Throwable e) {
                        ((MainActivity) this.platform).setPremiumMode(false);
                        throw e;
                    }
                    JSONObject result = null;
                    if (it != null) {
                        ((MainActivity) this.platform).setPremiumMode(Utils.isAdminOrPaid(it));
                        result = new JSONObject().put("session", it.toJson());
                    }
                    // pending: true is returned whenever pollFlow reports that the flow is still
                    // waiting.
                    if (result == null) {
                        result = new JSONObject().put("pending", true);
                    }
                    Checks.requireNonNullSimple(result);
                    return result;
                }
                case "browserLoginStart": {
                    // sms defaults to false, which needs no language check.
                    boolean sms = params.optBoolean("sms", false);
                    // Only SMS-based browser sign-in is restricted to Farsi.
                    if (sms) {
                        requireFarsi();
                    }
                    // The flow URL is opened through ActivityAction with action 1, the same action
                    // openSite uses.
                    String url = this.accountManager.startFlow(currentLanguage(), sms);
                    MainActivity mainActivity = (MainActivity) this.platform;
                    Checks.requireNonNullParam(url, "url");
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, url, 1));
                    return new JSONObject();
                }
                case "catalog": {
                    // force is passed straight to load, and open always passes false.
                    CategoryIndex catalog = this.documentStore.load(params.optBoolean("force", false));
                    JSONObject withSections = new JSONObject().put("sections", new JSONArray(catalog.extraItems));
                    Iterable items = catalog.items;
                    ArrayList itemsJson = new ArrayList<>(CollectionUtils.collectionSize(items));
                    for (CatalogItem item : (Iterable<CatalogItem>) items) {
                        // Each item is projected onto a fixed set of fields. The package size and
                        // hash are not sent to the page.
                        JSONObject itemJson = new JSONObject().put("id", item.id).put("title", item.title).put("brand", item.brand)
                                .put("series", item.series).put("model", item.model).put("code", item.code).put("kind", item.kind)
                                .put("section", item.section).put("search", item.search).put("label", item.label).put("folder", item.folder)
                                .put("badge", item.badge).put("sectionId", item.sectionId).put("presentation", item.presentation);
                        Checks.requireNonNullNamed(itemJson, "put(...)");
                        itemsJson.add(itemJson);
                    }
                    JSONObject result = withSections.put("items", new JSONArray(itemsJson));
                    Checks.requireNonNullNamed(result, "put(...)");
                    return result;
                }
                case "copy": {
                    String text = params.optString("text");
                    Checks.requireNonNullNamed(text, "optString(...)");
                    // The copied text is capped at 500 by TextHelpers.truncate.
                    String truncatedText = TextHelpers.truncate(500, text);
                    MainActivity mainActivity = (MainActivity) this.platform;
                    // Action 3 receives the text after it has been capped on this thread.
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, truncatedText, 3));
                    return new JSONObject();
                }
                case "dial": {
                    String number = params.optString("number");
                    Checks.requireNonNullSimple(number);
                    // The number must match phonePattern, an optional "+" then 5 to 15 digits,
                    // before the dialer is opened.
                    if (!phonePattern.matches(number)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, number, 2));
                    return new JSONObject();
                }
                case "exit":
                    ((MainActivity) this.platform).exitApp();
                    return new JSONObject();
                // Unlike "logout", this clears the cached catalog and the stored books but keeps
                // the account signed in.
                case "forget": {
                    ((MainActivity) this.platform).setPremiumMode(false);
                    // Setting cache to null drops the stored catalog, and clearing the store
                    // removes every ticket created by open.
                    CatalogLoader catalogLoader = this.documentStore;
                    catalogLoader.cache = null;
                    catalogLoader.bookStore.clear();
                    return new JSONObject();
                }
                case "getPref": {
                    // optString returns an empty string for a missing key, and that empty key is
                    // refused too.
                    String key = params.optString("key");
                    // Only the "language" preference can be read or written from the page.
                    if (!languageKeys.contains(key)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    Checks.requireNonNullSimple(key);
                    JSONObject result = new JSONObject().put("value", ((MainActivity) this.platform).getPrefString(key));
                    Checks.requireNonNullSimple(result);
                    return result;
                }
                case "info": {
                    // languageChosen is true only when the stored flag is exactly "1", which
                    // setPref writes.
                    JSONObject result = new JSONObject().put("version", this.currentVersion).put("platform", "android").put("language", currentLanguage()).put("languageChosen", ((MainActivity) this.platform).getPrefString("languageChosen").equals("1")).put("signedIn", this.accountManager.isSignedIn());
                    Checks.requireNonNullNamed(result, "put(...)");
                    return result;
                }
                case "login": {
                    String identifier = params.optString("identifier");
                    Checks.requireNonNullNamed(identifier, "optString(...)");
                    // The identifier is trimmed before LoginSupplier sees it. The rest of params
                    // is passed on as it came.
                    String trimmedIdentifier = TextHelpers.trim(identifier).toString();
                    JSONObject result = new JSONObject().put("session", runSession(new LoginSupplier(this, trimmedIdentifier, params)).toJson());
                    Checks.requireNonNullSimple(result);
                    return result;
                }
                case "logout": {
                    ((MainActivity) this.platform).setPremiumMode(false);
                    CatalogLoader catalogLoader = this.documentStore;
                    catalogLoader.cache = null;
                    catalogLoader.bookStore.clear();
                    // The catalog and tickets are cleared first. AuthSession.logout then clears
                    // local state before its server call, so the page is signed out even if that
                    // call fails.
                    this.accountManager.logout();
                    return new JSONObject();
                }
                case "noticesSeen": {
                    JSONArray idsArray = params.optJSONArray("ids");
                    // A missing "ids" array is 400. Entries that are not numbers read as 0 and are
                    // dropped with the other non-positive ids.
                    if (idsArray == null) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    AuthSession authSession = this.accountManager;
                    // Each index is read with optLong. For ids [3, "x", -1, 7] the list is 3, 0,
                    // -1, 7, and only 3 and 7 are kept.
                    IndexRange indices = Utils.intRange(0, idsArray.length());
                    ArrayList ids = new ArrayList<>(CollectionUtils.collectionSize(indices));
                    Iterator it = indices.iterator();
                    while (((IndexRangeIterator) it).hasNext) {
                        ids.add(Long.valueOf(idsArray.optLong(((IndexRangeIterator) it).nextIndex())));
                    }
                    ArrayList positiveIds = new ArrayList<>();
                    for (Object next : ids) {
                        if (((Number) next).longValue() > 0) {
                            positiveIds.add(next);
                        }
                    }
                    // An empty filtered list makes markNoticesSeen return early, so this still
                    // answers {} without any request.
                    authSession.markNoticesSeen(positiveIds);
                    return new JSONObject();
                }
                case "open":
                    return open(params, progress, listener);
                case "openSite": {
                    String path = params.optString("path");
                    Checks.requireNonNullSimple(path);
                    // The path must be site-relative: it starts with a single slash, is not
                    // protocol-relative //, and contains no backslash. The loop below then rejects
                    // any control character below space.
                    if (path.startsWith("/") && !path.startsWith("//") && !TextHelpers.containsChar(path, '\\')) {
                        int i = 0;
                        while (true) {
                            if (i >= path.length()) {
                                // Trailing slashes are trimmed from the site URL so that joining
                                // it with the path leaves exactly one "/".
                                String url = TextHelpers.trimEnd(this.siteUrl, '/') + path;
                                MainActivity mainActivity = (MainActivity) this.platform;
                                Checks.requireNonNullParam(url, "url");
                                mainActivity.runOnUiThread(new ActivityAction(mainActivity, url, 1));
                                return new JSONObject();
                            }
                            if (path.charAt(i) < ' ') {
                                break;
                            }
                            i++;
                        }
                    }
                    // Every rejected path ends here as 400, whichever check failed.
                    throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                }
                case "premiumPage": {
                    JSONObject result = new JSONObject();
                    ApiClient apiClient = this.httpClient;
                    if (TextHelpers.containsChar("/premium", '\\')) {
                        throw new ApiException("INVALID_RESPONSE", 400, 0, "", "");
                    }
                    // The page is fetched from the API base URL and returned to the page as HTML
                    // text.
                    HttpURLConnection connection = apiClient.openConnection(apiClient.baseUrl + "/premium", null, "text/html,application/json,*/*");
                    String html;
                    try {
                        if (connection.getResponseCode() != 200) {
                            // A non-200 status is turned into the server's error by
                            // parseErrorResponse and rethrown unchanged by the first catch.
                            throw ApiClient.parseErrorResponse(connection);
                        }
                        InputStream inputStream = connection.getInputStream();
                        Checks.requireNonNullNamed(inputStream, "getInputStream(...)");
                        // The body is read only up to 2,097,152 bytes (2 MiB).
                        byte[] body = ApiClient.readLimited(inputStream, 2097152L);
                        // The bytes are decoded as UTF-8 whatever charset the server declares.
                        html = new String(body, Charsets.UTF_8);
                    } catch (ApiException e) {
                        throw e;
                    } catch (IOException e) {
                        throw new ApiException("CONNECTION_FAILED", 503, 0, "", "");
                    } finally {
                        // The connection is closed on every exit, errors included.
                        connection.disconnect();
                    }
                    JSONObject withHtml = result.put("html", html);
                    Checks.requireNonNullNamed(withHtml, "put(...)");
                    return withHtml;
                }
                case "release": {
                    BookStore bookStore = this.documentStore.bookStore;
                    String ticket = params.optString("ticket");
                    Checks.requireNonNullNamed(ticket, "optString(...)");
                    // This removes the ticket created by "open" together with its extracted
                    // entries.
                    bookStore.remove(ticket);
                    return new JSONObject();
                }
                case "session": {
                    // AssetLoader variant 2 reads the current session with the stored token.
                    JSONObject result = new JSONObject().put("session", runSession(new AssetLoader(2, this)).toJson());
                    Checks.requireNonNullNamed(result, "put(...)");
                    return result;
                }
                case "setPref": {
                    String key = params.optString("key");
                    if (!languageKeys.contains(key)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    String value = params.optString("value");
                    // Both key and value are checked before anything is written, so a bad value
                    // leaves the stored language unchanged.
                    if (!allowedLanguages.contains(value)) {
                        throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    Checks.requireNonNullSimple(value);
                    // The prefs file is written directly through the activity context.
                    Context currentActivity = (MainActivity) this.platform;
                    // commit() writes synchronously, so a false return is reported as INTERNAL
                    // instead of being lost. The chosen flag is set together with the language.
                    if (!currentActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("language", value).putString("languageChosen", "1").commit()) {
                        throw new ApiException("INTERNAL", 0, 0, "", "");
                    }
                    return new JSONObject();
                }
                case "smsCancel": {
                    // This clears only the SMS flow. The browser flow is cleared by
                    // "browserLoginCancel".
                    this.accountManager.currentFlow = null;
                    MainActivity mainActivity = (MainActivity) this.platform;
                    // The task gets false here, as it does after smsVerify, while smsRequest
                    // passes true.
                    mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(false, mainActivity));
                    return new JSONObject();
                }
                case "smsRequest":
                    return smsRequest(params);
                case "smsVerify": {
                    // The language check runs before the code is verified, so nothing is sent
                    // outside fa.
                    requireFarsi();
                    JSONObject result = new JSONObject().put("session", runSession(new SmsVerifySupplier(this, params)).toJson());
                    MainActivity mainActivity = (MainActivity) this.platform;
                    // The SMS screen state is reset only after verification succeeds, so a failed
                    // code leaves it open for another try.
                    mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(false, mainActivity));
                    Checks.requireNonNullSimple(result);
                    return result;
                }
                case "updateCheck":
                    // launch is passed as claimed, so the launch flag is sent only when the page
                    // asks for it.
                    return checkUpdate(params.optBoolean("launch", false));
                default:
                    // Any method name not listed above, including a differently cased one, gives
                    // 400.
                    throw new ApiException("INVALID_REQUEST", 400, 0, "", "");
            }
        } catch (Throwable thrown) {
            // Every exception is rethrown as it is, so an ApiException keeps its code and status
            // for the bridge caller.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
