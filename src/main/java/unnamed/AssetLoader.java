/*
 * Bundles small callbacks into one class. The variant fixed at construction decides which
 * interface method is meaningful and how source is cast. apply and nextMatch share one switch,
 * while get serves only variant 2, where source is a BridgeCore. BridgeCore builds variant 2 for
 * its session request and variant 3 as the download progress callback inside open, so a variant
 * and its source must always be paired as those callers do.
 */
package unnamed;

import android.content.SharedPreferences;

import com.meltenia.app.ProgressReporter;


import org.json.JSONObject;

/**
 * One function class for several small jobs, chosen by variant: 0 and 1 look a key up in a
 * JSONObject, 2 loads the current session for BridgeCore, 3 maps download progress onto the open
 * progress, and any other reads an asset through UrlInterceptor.
 */
public final class AssetLoader extends FunctionBase implements Transform, KeySelector, SessionSupplier {
    public final int variant;
    public final Object source;

    public AssetLoader(int variant, Object source) {
        this.variant = variant;
        this.source = source;
    }

    @Override
    public final Object apply(Object obj) {
        Object target = this.source;
        // Variants 0 and 1 treat source as a JSONObject and look up the key, 3 as the open's
        // ProgressReporter; any other variant treats it as a UrlInterceptor and reads an asset. A mismatched source fails with
        // ClassCastException.
        switch (this.variant) {
            case 0:
            case 1:
                String key = (String) obj;
                Checks.requireNonNullParam(key, "it");
                return Utils.optStringOrEmpty((JSONObject) target, key);
            // For example, half the download (0.5) reports 0.1 + 0.72 × 0.5 = 0.46, and a complete
            // download reports 0.82, the same value the unlock step reports next.
            case 3:
                // The download fills the open's progress from 0.1 to 0.82.
                ((ProgressReporter) target).report(0.1d + 0.72d * ((Number) obj).doubleValue(), "download");
                return KeyStoreMode.UNIT;
            default:
                String path = (String) obj;
                Checks.requireNonNullParam(path, "path");
                return ((UrlInterceptor) target).readAsset(path);
        }
    }

    @Override
    public final Object nextMatch(Object arg) {
        // This is the same dispatch as apply, so KeySelector callers get the variant's own result.
        return apply(arg);
    }

    /**
     * Variant 2: the session of the stored token. A 401 or a device error drops the token, as
     * AuthSession.getAccount does.
     */
    @Override
    public final Object get() {
        AuthSession settings = ((BridgeCore) this.source).accountManager;
        String token = settings.token;
        try {
            // An empty token is refused as 401 without any request. That 401 never reaches the
            // token-dropping branch, because it is thrown outside the inner try.
            if (token.length() == 0) {
                throw new ApiException("SIGN_IN_REQUIRED", 401, 0, "", "");
            }
            SessionInfo session;
            try {
                session = Utils.parseUserInfo(ApiClient.request(settings.api, "session", token, null, 4));
            } catch (ApiException e) {
                if (e.httpStatus == 401 || AuthSession.deviceErrorCodes.contains(e.code)) {
                    settings.token = "";
                    ((SharedPreferences) settings.storage.prefs).edit().remove("token").apply();
                }
                throw e;
            }
            settings.scopes = session.features;
            // This stores server time minus local time, the same offset completeFlow and pollFlow
            // record.
            settings.expiresIn = session.serverTimeMs - System.currentTimeMillis();
            return session;
        } catch (ApiException e) {
            // ApiException is checked, but get cannot declare it, so sneakyThrow passes it on
            // unchanged and runSession sees the original exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
