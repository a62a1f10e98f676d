/*
 * Implements SMS-code sign-in. After validating the phone and code, it takes the flow kept in
 * AuthSession.currentFlow, or starts a fresh one through auth/start with a new PKCE pair. It then
 * sends the code with the flow id and verifier to the verify endpoint, and exchanges the flow
 * through completeFlow. currentFlow is state shared across calls: it survives recoverable verify
 * errors and is cleared once the flow is dead or used.
 */
package unnamed;

import org.json.JSONObject;

/**
 * SMS sign-in: sends the phone and code with the pending SMS flow (made when there is none or it
 * has expired), then exchanges the flow for the session.
 */
public final class SmsVerifySupplier implements SessionSupplier {
    public final BridgeCore api;
    public final JSONObject params;

    public SmsVerifySupplier(BridgeCore api, JSONObject params) {
        this.api = api;
        this.params = params;
    }

    @Override
    public final Object get() {
        try {
            AuthSession settings = api.accountManager;
            String phone = TextHelpers.normalizePhone(params.optString("phone"));
            // The code is normalised like the phone and must then be 1-12 chars.
            String code = TextHelpers.normalizePhone(params.optString("code"));
            boolean remember = params.optBoolean("remember", true);
            // The limit applies to the normalised phone. For example, a phone that normalises to
            // 25 characters is refused before any request.
            if (phone.length() == 0 || phone.length() > 24) {
                throw new ApiException("PHONE_INVALID", 400, 0, "", "");
            }
            if (code.length() == 0 || code.length() > 12) {
                throw new ApiException("CODE_INVALID", 400, 0, "", "");
            }
            SignInFlow pending = settings.currentFlow;
            // A pending flow is reused until it expires; a new one is clamped to 30-300 seconds.
            if (pending == null || System.currentTimeMillis() > pending.expiresAt) {
                // pair.first becomes the stored verifier and pair.second the challenge sent to the
                // server.
                ObjectPair pair = AuthSession.newPkcePair();
                JSONObject start = ApiClient.request(settings.api, "auth/start", null,
                        new JSONObject().put("challenge", pair.second).put("deviceName", settings.deviceName), 2);
                String flow = start.optString("flow");
                // Flow ids must be 8 to 64 letters, digits, '_' or '-'. A 7-character id is
                // refused as INVALID_RESPONSE.
                if (!new TextPattern("[A-Za-z0-9_-]{8,64}").matches(flow)) {
                    throw new ApiException("INVALID_RESPONSE", 502, 0, "", "");
                }
                // The expiry is clamped to 30–300 seconds. For example, expiresIn 600 gives 300 s,
                // so expiry is now plus 300000 ms; 10 becomes 30 s; a missing value defaults to
                // 300 s.
                long expiresAt = Utils.coerceIn(start.optInt("expiresIn", 300), 30, 300) * 1000L + System.currentTimeMillis();
                // The flow is stored before verify, so a retry after a recoverable error reuses
                // the same flow and verifier.
                pending = settings.currentFlow = new SignInFlow(flow, (String) pair.first, expiresAt, 1);
            }
            try {
                ApiClient.request(settings.api, "/api/auth/account/desktop-sms", null,
                        new JSONObject().put("action", "verify").put("phone", phone).put("code", code)
                                .put("flow", pending.flow).put("verifier", pending.verifier), 2);
            } catch (ApiException e) {
                // 410, 403 or FLOW_EXPIRED make the flow unusable; other errors keep it for a retry.
                if (e.httpStatus == 410 || e.httpStatus == 403 || "FLOW_EXPIRED".equals(e.code)) {
                    settings.currentFlow = null;
                }
                // The error is rethrown in every case; only whether the flow is kept differs.
                throw e;
            }
            // Cleared before the exchange, so an exchange failure starts a new flow next time.
            settings.currentFlow = null;
            // pending is a local copy, so clearing currentFlow above does not affect the values
            // used here.
            return settings.completeFlow(pending.flow, pending.verifier, remember);
        } catch (Exception e) {
            // No wrapping happens, so ApiException codes and statuses reach the caller unchanged.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is.
        throw (T) thrown;
    }
}
