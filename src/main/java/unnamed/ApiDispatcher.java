/*
 * Routes named requests to account, login, catalog, preference and device actions, and answers
 * each one with a JSONObject or throws a PlatformException such as INVALID_REQUEST with status
 * 400. Sign-in state lives on the shared AuthManager: the access token, which is mirrored under
 * the "token" preference, and two pending login exchanges. refreshState holds the browser flow and
 * loginState holds the SMS flow. Browser login needs browserLoginStart before browserLoginPoll,
 * and SMS login uses smsRequest and then smsVerify. Device actions are posted to the MainActivity
 * UI thread, and the catalog cases read and clear CatalogState.
 */
package unnamed;

import android.content.SharedPreferences;

import com.meltenia.app.CancelCheck;
import com.meltenia.app.MainActivity;
import com.meltenia.app.ProgressCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiDispatcher {
    /**
     * getPref and setPref accept only keys in this set; any other key is rejected with
     * INVALID_REQUEST.
     */
    public static final Set<String> allowedPrefKeys = Collections.singleton("language");
    /**
     * Matches an optional leading plus followed by 5 to 15 digits. dial applies it to the whole
     * string, so "+12345" passes while "1234" or "12-345" fails.
     */
    public static final RegexValidator phonePattern = new RegexValidator("\\+?[0-9]{5,15}");
    /**
     * Only appConfig and premiumPage use this client directly; the account and login calls go
     * through auth.client.
     */
    public final ApiClient apiClient;
    public final AuthManager auth;
    public final CatalogState catalog;
    public final Platform platform;

    public ApiDispatcher(ApiClient api, AuthManager auth, CatalogState catalog, Platform platform) {
        this.apiClient = api;
        this.auth = auth;
        this.catalog = catalog;
        this.platform = platform;
    }

    /**
     * Switches on the action name and returns its JSON answer or throws; an unrecognized name
     * falls through to the INVALID_REQUEST below the switch. params is read with opt getters, so a
     * missing field becomes an empty string or the stated default rather than an error. Only open
     * passes progressCallback and cancelCheck on.
     */
    public final JSONObject handle(String method, JSONObject params, ProgressCallback progressCallback, CancelCheck cancelCheck) {
        try {
            String lang = "en";
            JSONObject result;
            switch (method) {
                // Drops the catalog selection and the tracked connections but keeps the sign-in,
                // unlike logout.
                case "forget": {
                    CatalogState catalogState = this.catalog;
                    catalogState.selection = null;
                    catalogState.connections.serviceConnections.clear();
                    return new JSONObject();
                }
                case "account": {
                    AuthManager authManager = this.auth;
                    String accessToken = authManager.accessToken;
                    // An empty token means no one is signed in, so the server is never contacted.
                    if (accessToken.length() == 0) {
                        throw new PlatformException("SIGN_IN_REQUIRED", 401, 0, "", "");
                    }
                    try {
                        // lets javac accept the catch below; the Kotlin callee declares no checked exceptions
                        if (false) {
                            throw (PlatformException) null;
                        }
                        return ApiClient.send(authManager.client, "account", accessToken, null, 4);
                    } catch (PlatformException e) {
                        // A 401 status or a device-related error name means the token is unusable.
                        // It is wiped from memory and from the "token" preference before the error
                        // is rethrown, while any other failure keeps the token.
                        if (e.code == 401 || AuthManager.DEVICE_ERROR_CODES.contains(e.message)) {
                            authManager.accessToken = "";
                            ((SharedPreferences) authManager.storage.prefs).edit().remove("token").apply();
                        }
                        throw e;
                    }
                }
                case "logout": {
                    CatalogState catalogState = this.catalog;
                    catalogState.selection = null;
                    catalogState.connections.serviceConnections.clear();
                    AuthManager authManager = this.auth;
                    // The token is captured before it is cleared, so the server can still be told
                    // which session to end.
                    String accessToken = authManager.accessToken;
                    authManager.accessToken = "";
                    ((SharedPreferences) authManager.storage.prefs).edit().remove("token").apply();
                    // With no saved token there is no server session to end, and only local state
                    // is cleared.
                    if (accessToken.length() > 0) {
                        try {
                            if (false) {
                                throw (PlatformException) null;
                            }
                            authManager.client.request("auth/logout", accessToken, new JSONObject());
                        } catch (PlatformException ignored) {
                            // server-side logout is best effort; local state is already cleared
                        }
                    }
                    return new JSONObject();
                }
                case "browserLoginStart": {
                    AuthManager authManager = this.auth;
                    boolean sms = params.optBoolean("sms", false);
                    String requestedLang = params.optString("lang", "fa");
                    // The verifier stays local in refreshState and the challenge goes to
                    // auth/start; browserLoginPoll reveals the verifier later, in auth/exchange.
                    ValuePair pkcePair = AuthManager.newPkcePair();
                    String verifier = (String) pkcePair.first;
                    String challenge = (String) pkcePair.second;
                    JSONObject startResponse = ApiClient.send(authManager.client, "auth/start", null,
                            new JSONObject().put("challenge", challenge).put("deviceName", authManager.deviceName), 2);
                    String flow = startResponse.optString("flow");
                    String verificationUrl = startResponse.optString("verificationUrl");
                    String baseUrl = authManager.client.baseUrl;
                    // A malformed base URL throws here and leaves through the outer catch. A
                    // malformed verificationUrl instead leaves verificationUri null, which fails
                    // the check below.
                    URI uri = new URI(baseUrl);
                    URI verificationUri = null;
                    try {
                        verificationUri = new URI(verificationUrl);
                    } catch (Exception ignored) {
                    }
                    // A flow id must be 8 to 64 letters, digits, underscores or hyphens. The path
                    // must be exactly /desktop/connect, so even a trailing slash is refused, and
                    // any failed condition is answered with INVALID_RESPONSE.
                    Pattern flowPattern = Pattern.compile("[A-Za-z0-9_-]{8,64}");
                    // the verification page must live on the API's own origin
                    if (!flowPattern.matcher(flow).matches() || verificationUri == null
                            || !Objects.equals(verificationUri.getScheme(), uri.getScheme())
                            || !Objects.equals(verificationUri.getHost(), uri.getHost())
                            || verificationUri.getPort() != uri.getPort()
                            || !Objects.equals(verificationUri.getPath(), "/desktop/connect")) {
                        throw new PlatformException("INVALID_RESPONSE", 502, 0, "", "");
                    }
                    // expiresIn defaults to 300 and passes through coerceIn with bounds 30 and
                    // 300. The result becomes an absolute deadline in milliseconds, so a bounded
                    // 300 gives now + 300000, and browserLoginPoll compares the clock against it.
                    long expiresAt = ClientBuilder.coerceIn(startResponse.optInt("expiresIn", 300), 30, 300) * 1000L + System.currentTimeMillis();
                    // Storing the exchange replaces any earlier browser flow.
                    authManager.refreshState = new PendingExchange(flow, verifier, expiresAt, 0);
                    // Only an explicit "en" keeps English; any other value, such as "de" or the
                    // default, ends up as "fa".
                    if (!requestedLang.equals("en")) {
                        lang = "fa";
                    }
                    String url;
                    // The SMS variant builds a login URL on the API base with view=sms. Its next
                    // parameter is the connect page plus the flow id, URL-encoded as UTF-8.
                    if (sms) {
                        url = authManager.client.baseUrl + "/login?view=sms&next="
                                + URLEncoder.encode("/desktop/connect?flow=".concat(flow), "UTF-8") + "&lang=" + lang;
                    } else {
                        // lang is joined with '&' when the verification URL already contains a
                        // '?', and with '?' otherwise, so "...?flow=x" gets "&lang=fa".
                        url = verificationUrl + (StringUtils.containsChar(verificationUrl, '?') ? "&" : "?") + "lang=" + lang;
                    }
                    // Each UI-side case casts platform to MainActivity, so any other Platform
                    // implementation fails with ClassCastException. The work is posted through
                    // runOnUiThread.
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, url, 1));
                    return new JSONObject();
                }
                case "openSite": {
                    String path = params.optString("path");
                    invalid: {
                        // The path must begin with exactly one slash and contain no backslash, and
                        // the loop rejects any character below a space. "/help" is accepted, while
                        // "//x", "help" or "/a\nb" reach INVALID_REQUEST.
                        if (path.startsWith("/") && !path.startsWith("//") && !StringUtils.containsChar(path, '\\')) {
                            for (int i = 0; i < path.length(); i++) {
                                if (path.charAt(i) < ' ') {
                                    // Leaving the labeled block skips the URL build and lands on
                                    // the INVALID_REQUEST throw.
                                    break invalid;
                                }
                            }
                            String url = StringUtils.trimTrailing("https://app-site.example", '/') + path;
                            MainActivity mainActivity = (MainActivity) this.platform;
                            mainActivity.runOnUiThread(new ActivityAction(mainActivity, url, 1));
                            return new JSONObject();
                        }
                    }
                    throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
                }
                case "getPref": {
                    String key = params.optString("key");
                    if (!allowedPrefKeys.contains(key)) {
                        throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    JSONObject json = new JSONObject();
                    result = json.put("value", ((MainActivity) this.platform).getStringPref(key));
                    return result;
                }
                case "copy": {
                    String text = params.optString("text");
                    // The text goes through StringUtils.truncate with a limit of 500 before it is
                    // handed to the UI-thread action.
                    String clipped = StringUtils.truncate(500, text);
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, clipped, 3));
                    return new JSONObject();
                }
                case "dial": {
                    String number = params.optString("number");
                    RegexValidator regexValidator = phonePattern;
                    // The whole number must match phonePattern, and it is passed on as given,
                    // without normalization.
                    if (!regexValidator.pattern.matcher(number).matches()) {
                        throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new ActivityAction(mainActivity, number, 2));
                    return new JSONObject();
                }
                case "exit": {
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new ExitTask(mainActivity));
                    return new JSONObject();
                }
                case "info": {
                    JSONObject json = new JSONObject().put("version", "1.1.3").put("platform", "android");
                    String language = ((MainActivity) this.platform).getStringPref("language");
                    // An unset or empty language preference is reported as "fa". signedIn only
                    // reflects whether a token is held in memory, not whether the server still
                    // accepts it.
                    result = json.put("language", language.length() != 0 ? language : "fa").put("signedIn", this.auth.accessToken.length() > 0);
                    return result;
                }
                case "open": {
                    CatalogState catalogState = this.catalog;
                    String id = params.optString("id");
                    // openItem yields the ticket and the opened item, and only the item's kind and
                    // title go back with the ticket.
                    ValuePair opened = catalogState.openItem(id, progressCallback, cancelCheck);
                    String ticket = (String) opened.first;
                    CatalogItem catalogItem = (CatalogItem) opened.second;
                    result = new JSONObject().put("ticket", ticket).put("kind", catalogItem.kind).put("title", catalogItem.title);
                    return result;
                }
                case "login": {
                    JSONObject json = new JSONObject();
                    AuthManager authManager = this.auth;
                    String identifier = params.optString("identifier");
                    String password = params.optString("password");
                    boolean remember = params.optBoolean("remember", true);
                    // A blank identifier, an empty password, an identifier over 254 characters or
                    // a password over 128 characters is rejected before any network call.
                    if (TextHelpers.isBlank(identifier) || password.length() == 0 || identifier.length() > 254 || password.length() > 128) {
                        throw new PlatformException("CREDENTIALS_INVALID", 400, 0, "", "");
                    }
                    // Builds the verifier and challenge inline. 48 random bytes, URL-safe encoded,
                    // form the verifier, and the SHA-256 digest of its bytes, encoded the same
                    // way, is the challenge sent to auth/start.
                    byte[] verifierBytes = new byte[48];
                    new SecureRandom().nextBytes(verifierBytes);
                    String verifier = Encoding.encodeUrlSafe(verifierBytes);
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    byte[] verifierData = verifier.getBytes(CharsetConstants.VERIFIER_CHARSET);
                    byte[] hash = messageDigest.digest(verifierData);
                    String challenge = Encoding.encodeUrlSafe(hash);
                    JSONObject startBody = new JSONObject().put("challenge", challenge).put("deviceName", authManager.deviceName);
                    String flow = ApiClient.send(authManager.client, "auth/start", null, startBody, 2).optString("flow");
                    // Only an empty flow id is refused here; no format check is applied.
                    if (flow.length() == 0) {
                        throw new PlatformException("INVALID_RESPONSE", 502, 0, "", "");
                    }
                    JSONObject passwordBody = new JSONObject().put("flow", flow).put("verifier", verifier)
                            .put("identifier", StringUtils.normalizePhone(identifier).toString()).put("password", password).put("remember", remember);
                    // The reply from auth/password is not read. exchangeAuthCode then redeems the
                    // flow with the verifier, and its session is returned.
                    ApiClient.send(authManager.client, "auth/password", null, passwordBody, 2);
                    result = json.put("session", authManager.exchangeAuthCode(flow, verifier, remember).toJson());
                    return result;
                }
                case "smsCancel": {
                    // Dropping loginState makes the next smsVerify start a fresh flow.
                    this.auth.loginState = null;
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(false, mainActivity));
                    return new JSONObject();
                }
                case "catalog": {
                    // force is passed to load and stays false unless the caller sets it.
                    CategoryIndex categoryIndex = this.catalog.load(params.optBoolean("force", false));
                    JSONObject json = new JSONObject();
                    List sections = categoryIndex.extraItems;
                    JSONObject withSections = json.put("sections", new JSONArray(sections));
                    Iterable items = categoryIndex.items;
                    // The list is presized from CollectionUtils.size. Each item then becomes an
                    // object with nine fields: id, title, brand, series, model, code, kind,
                    // section and search.
                    int capacity = CollectionUtils.size(items);
                    ArrayList<JSONObject> list = new ArrayList<>(capacity);
                    for (CatalogItem catalogItem : (Iterable<CatalogItem>) items) {
                        JSONObject itemJson = new JSONObject().put("id", catalogItem.id).put("title", catalogItem.title).put("brand", catalogItem.brand)
                                .put("series", catalogItem.series).put("model", catalogItem.model).put("code", catalogItem.code).put("kind", catalogItem.kind)
                                .put("section", catalogItem.section).put("search", catalogItem.search);
                        list.add(itemJson);
                    }
                    result = withSections.put("items", new JSONArray(list));
                    return result;
                }
                case "premiumPage": {
                    JSONObject json = new JSONObject();
                    ApiClient client = this.apiClient;
                    if (StringUtils.containsChar("/premium", '\\')) {
                        throw new PlatformException("INVALID_RESPONSE", 400, 0, "", "");
                    }
                    HttpURLConnection connection = client.openConnection(client.baseUrl + "/premium", null, "text/html,application/json,*/*");
                    String html;
                    try {
                        // Any status other than 200 becomes an exception through
                        // parseErrorResponse, and that exception is thrown.
                        if (connection.getResponseCode() != 200) {
                            throw ApiClient.parseErrorResponse(connection);
                        }
                        InputStream inputStream = connection.getInputStream();
                        // readLimited is given a limit of 2097152 bytes (2 MiB).
                        byte[] body = ApiClient.readLimited(inputStream, 2097152L);
                        html = new String(body, CharsetConstants.BODY_CHARSET);
                    } catch (PlatformException e) {
                        throw e;
                    } catch (IOException e) {
                        throw new PlatformException("CONNECTION_FAILED", 503, 0, "", "");
                    } finally {
                        connection.disconnect();
                    }
                    result = json.put("html", html);
                    return result;
                }
                case "smsRequest": {
                    JSONObject json = new JSONObject();
                    AuthManager authManager = this.auth;
                    String rawPhone = params.optString("phone");
                    // The phone is normalized first, so the check for 1 to 24 characters applies
                    // to the normalized form.
                    String phone = StringUtils.normalizePhone(rawPhone).toString();
                    if (phone.length() == 0 || phone.length() > 24) {
                        throw new PlatformException("PHONE_INVALID", 400, 0, "", "");
                    }
                    JSONObject requestBody = new JSONObject().put("action", "request").put("phone", phone);
                    // resendAfter defaults to 60 when the reply lacks it, and it passes through
                    // coerceIn with bounds 10 and 600 before it is returned.
                    result = json.put("resendAfter",
                            ClientBuilder.coerceIn(ApiClient.send(authManager.client, "/api/auth/account/desktop-sms", null, requestBody, 2)
                            .optInt("resendAfter", 60), 10, 600));
                    MainActivity mainActivity = (MainActivity) this.platform;
                    // The retriever task is posted only after the request succeeds; if the send
                    // fails, it throws first and nothing is posted.
                    mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(true, mainActivity));
                    return result;
                }
                case "smsVerify": {
                    JSONObject json = new JSONObject();
                    AuthManager authManager = this.auth;
                    String rawPhone = params.optString("phone");
                    String rawCode = params.optString("code");
                    boolean remember = params.optBoolean("remember", true);
                    String phone = StringUtils.normalizePhone(rawPhone).toString();
                    // The code goes through the same normalizePhone call as the phone and must
                    // then be 1 to 12 characters long.
                    String code = StringUtils.normalizePhone(rawCode).toString();
                    if (phone.length() == 0 || phone.length() > 24) {
                        throw new PlatformException("PHONE_INVALID", 400, 0, "", "");
                    }
                    if (code.length() == 0 || code.length() > 12) {
                        throw new PlatformException("CODE_INVALID", 400, 0, "", "");
                    }
                    PendingExchange pending = authManager.loginState;
                    // An existing SMS exchange is reused until the time in createdAt passes, so
                    // repeated attempts share one flow. Otherwise a new pair and flow are started,
                    // and the deadline is derived the same way as in browserLoginStart.
                    if (pending == null || System.currentTimeMillis() > pending.createdAt) {
                        ValuePair pkcePair = AuthManager.newPkcePair();
                        String verifier = (String) pkcePair.first;
                        String challenge = (String) pkcePair.second;
                        JSONObject startResponse = ApiClient.send(authManager.client, "auth/start", null,
                                new JSONObject().put("challenge", challenge).put("deviceName", authManager.deviceName), 2);
                        String flow = startResponse.optString("flow");
                        Pattern flowPattern = Pattern.compile("[A-Za-z0-9_-]{8,64}");
                        // Only the flow format is checked here; the origin check from the browser
                        // flow does not apply.
                        if (!flowPattern.matcher(flow).matches()) {
                            throw new PlatformException("INVALID_RESPONSE", 502, 0, "", "");
                        }
                        long currentTimeMillis = System.currentTimeMillis();
                        long expiresAt = ClientBuilder.coerceIn(startResponse.optInt("expiresIn", 300), 30, 300) * 1000L + currentTimeMillis;
                        pending = authManager.loginState = new PendingExchange(flow, verifier, expiresAt, 1);
                    }
                    try {
                        if (false) {
                            throw (PlatformException) null;
                        }
                        ApiClient.send(authManager.client, "/api/auth/account/desktop-sms", null,
                                new JSONObject().put("action", "verify").put("phone", phone).put("code", code)
                                .put("flow", pending.flow).put("verifier", pending.verifier), 2);
                    } catch (PlatformException e) {
                        int status = e.code;
                        // Status 410 or 403, or the name FLOW_EXPIRED, discards the exchange so
                        // that the next attempt starts a new flow. Any other error keeps the
                        // exchange for a retry.
                        if (status == 410 || status == 403 || Objects.equals(e.message, "FLOW_EXPIRED")) {
                            authManager.loginState = null;
                        }
                        throw e;
                    }
                    // The exchange is cleared before exchangeAuthCode runs, so the next smsVerify
                    // starts over even if the exchange fails.
                    authManager.loginState = null;
                    result = json.put("session", authManager.exchangeAuthCode(pending.flow, pending.verifier, remember).toJson());
                    MainActivity mainActivity = (MainActivity) this.platform;
                    mainActivity.runOnUiThread(new RegisterSmsRetrieverTask(false, mainActivity));
                    return result;
                }
                case "browserLoginPoll": {
                    AuthManager authManager = this.auth;
                    PendingExchange pending = authManager.refreshState;
                    // A flow that was never started, was cancelled or was cleared after an earlier
                    // error is reported as FLOW_EXPIRED with status 410.
                    if (pending == null) {
                        throw new PlatformException("FLOW_EXPIRED", 410, 0, "", "");
                    }
                    // Once the deadline set by browserLoginStart has passed, the state is dropped
                    // and the same 410 is thrown without calling the server.
                    if (System.currentTimeMillis() > pending.createdAt) {
                        authManager.refreshState = null;
                        throw new PlatformException("FLOW_EXPIRED", 410, 0, "", "");
                    }
                    JSONObject exchangeResponse;
                    try {
                        if (false) {
                            throw (PlatformException) null;
                        }
                        exchangeResponse = ApiClient.send(authManager.client, "auth/exchange", null,
                                new JSONObject().put("flow", pending.flow).put("verifier", pending.verifier), 2);
                    } catch (PlatformException e) {
                        // a dropped connection keeps the flow alive for the next poll
                        if (!Objects.equals(e.message, "CONNECTION_FAILED")) {
                            // Any other error ends the flow, so a new browserLoginStart is needed.
                            authManager.refreshState = null;
                        }
                        throw e;
                    }
                    SessionInfo session;
                    // A "pending" status leaves refreshState in place and yields {"pending":
                    // true}, so the caller can poll again.
                    if (Objects.equals(exchangeResponse.optString("status"), "pending")) {
                        session = null;
                    } else {
                        String token = exchangeResponse.optString("token");
                        // The token must be exactly 43 letters, digits, underscores or hyphens.
                        // Anything else ends the flow and is reported as INVALID_RESPONSE.
                        Pattern tokenPattern = Pattern.compile("[A-Za-z0-9_-]{43}");
                        if (!tokenPattern.matcher(token).matches()) {
                            authManager.refreshState = null;
                            throw new PlatformException("INVALID_RESPONSE", 502, 0, "", "");
                        }
                        session = ClientBuilder.parseAccount(exchangeResponse);
                        // The flow is cleared and the token is kept and saved only after
                        // parseAccount returns. If parsing throws, the flow remains and no token
                        // is stored.
                        authManager.refreshState = null;
                        authManager.accessToken = token;
                        authManager.storage.saveToken(token);
                    }
                    if (session != null) {
                        result = new JSONObject().put("session", session.toJson());
                        if (result != null) {
                            return result;
                        }
                    }
                    result = new JSONObject().put("pending", true);
                    return result;
                }
                case "appConfig":
                    // Uses the dispatcher's own apiClient with no token and no body.
                    return ApiClient.send(this.apiClient, "app-config", null, null, 6);
                case "release": {
                    ConnectionTracker connections = this.catalog.connections;
                    String ticket = params.optString("ticket");
                    // Removes the connection tracked under the given ticket.
                    connections.serviceConnections.remove(ticket);
                    return new JSONObject();
                }
                case "browserLoginCancel":
                    // Clearing the state makes the next browserLoginPoll fail with FLOW_EXPIRED.
                    this.auth.refreshState = null;
                    return new JSONObject();
                case "setPref": {
                    String key = params.optString("key");
                    if (!allowedPrefKeys.contains(key)) {
                        throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    String value = params.optString("value");
                    // The language key accepts only "fa" or "en", so an empty value or another
                    // one, such as "de", is rejected.
                    if (Objects.equals(key, "language") && !Objects.equals(value, "fa") && !Objects.equals(value, "en")) {
                        throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
                    }
                    ((MainActivity) this.platform).getSharedPreferences("prefs", 0).edit().putString(key, value).apply();
                    return new JSONObject();
                }
                case "session": {
                    JSONObject json = new JSONObject();
                    AuthManager authManager = this.auth;
                    String accessToken = authManager.accessToken;
                    if (accessToken.length() == 0) {
                        throw new PlatformException("SIGN_IN_REQUIRED", 401, 0, "", "");
                    }
                    SessionInfo session;
                    try {
                        // Unlike account, this parses the reply into a SessionInfo and returns it
                        // as session.
                        session = ClientBuilder.parseAccount(ApiClient.send(authManager.client, "session", accessToken, null, 4));
                    } catch (PlatformException e) {
                        if (e.code == 401 || AuthManager.DEVICE_ERROR_CODES.contains(e.message)) {
                            authManager.accessToken = "";
                            ((SharedPreferences) authManager.storage.prefs).edit().remove("token").apply();
                        }
                        throw e;
                    }
                    result = json.put("session", session.toJson());
                    return result;
                }
                default:
                    break;
            }
            // Reached only through the default branch, for an unrecognized method name.
            throw new PlatformException("INVALID_REQUEST", 400, 0, "", "");
        } catch (Throwable th) {
            // Rethrows the original throwable unwrapped, including checked exceptions from URI
            // parsing, URL encoding, digest lookup or JSON. The throw keyword only satisfies the
            // compiler, because sneakyThrow never returns.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable propagates unchanged whatever its
        // type.
        throw (T) thrown;
    }
}
