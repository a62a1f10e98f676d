/*
 * Implements password sign-in as three server steps run in order. First, auth/start with a fresh
 * PKCE challenge returns a flow id. Then auth/password authorises that flow with the credentials
 * and the verifier. Finally, AuthSession.completeFlow exchanges the flow and verifier for the
 * session. Every failure, checked or unchecked, leaves get unwrapped through sneakyThrow.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Password sign-in: starts a PKCE flow, lets the server authorise it with the credentials, then
 * exchanges it for the session. Bad input is refused before any request.
 */
public final class LoginSupplier implements SessionSupplier {
    public final BridgeCore api;
    public final String identifier;
    public final JSONObject params;

    public LoginSupplier(BridgeCore api, String identifier, JSONObject params) {
        this.api = api;
        this.identifier = identifier;
        this.params = params;
    }

    @Override
    public final Object get() {
        try {
            AuthSession settings = api.accountManager;
            String password = params.optString("password");
            // remember defaults to true when the key is absent. It is sent both to auth/password
            // and to the exchange.
            boolean remember = params.optBoolean("remember", true);
            // Identifier must be non-blank and at most 254 chars, password 1-128 chars.
            if (TextHelpers.isBlank(identifier) || password.length() == 0 || identifier.length() > 254 || password.length() > 128) {
                // Lengths are checked on the raw identifier, before normalisation. For example, a
                // 255-character identifier fails here even if normalising would shorten it.
                throw new ApiException("CREDENTIALS_INVALID", 400, 0, "", "");
            }
            // pair.first is the verifier, which is kept here. pair.second is the challenge, which
            // goes to the server.
            ObjectPair pair = AuthSession.newPkcePair();
            String verifier = (String) pair.first;
            JSONObject startBody = new JSONObject().put("challenge", pair.second).put("deviceName", settings.deviceName);
            // Only the flow field of the response is read. A missing flow reads as empty and fails
            // the next check.
            String flow = ApiClient.request(settings.api, "auth/start", null, startBody, 2).optString("flow");
            // An empty flow leaves nothing to continue with.
            if (flow.length() == 0) {
                throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
            }
            // The verifier sent here must be the same one passed to completeFlow, so both steps
            // use this single pair.
            JSONObject passwordBody = new JSONObject().put("flow", flow).put("verifier", verifier)
                    .put("identifier", TextHelpers.normalizePhone(identifier)).put("password", password).put("remember", remember);
            // This step only authorises the flow; the session comes from the exchange.
            ApiClient.request(settings.api, "auth/password", null, passwordBody, 2);
            return settings.completeFlow(flow, verifier, remember);
        } catch (Exception e) {
            // No wrapping happens, so an ApiException reaches the caller with its code and status
            // intact, and a JSONException passes through undeclared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
