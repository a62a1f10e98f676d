/*
 * Runs one bridge call from the page. The method name and JSON args go to the activity's
 * BridgeCore, together with a progress callback and a cancel check bound to the activity and the
 * call id. Success adds ok:true to the returned JSON, and each failure kind becomes a small
 * ok:false object with a code. Either way the reply is sent back by posting
 * window.__ictoDone(callbackId, result).
 */
package unnamed;

import com.meltenia.app.CancelCheck;
import com.meltenia.app.MainActivity;
import com.meltenia.app.ProgressCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsBridgeCallTask implements Runnable {
    public final int callbackId;
    public final MainActivity activity;
    public final String args;
    public final String method;

    public JsBridgeCallTask(MainActivity mainActivity, String method, String args, int callbackId) {
        this.activity = mainActivity;
        this.method = method;
        this.args = args;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        try {
            MainActivity mainActivity = this.activity;
            Checks.requireNonNullParam(mainActivity, "this$0");
            String method = this.method;
            Checks.requireNonNullParam(method, "$method");
            String args = this.args;
            Checks.requireNonNullParam(args, "$args");
            BridgeCore core = mainActivity.core;
            if (core == null) {
                Checks.throwUninitialized("core");
                throw null;
            }
            int callbackId = this.callbackId;
            ProgressCallback progress = new ProgressCallback(mainActivity, callbackId);
            CancelCheck cancelCheck = new CancelCheck(mainActivity);
            String result;
            try {
                // makes the catch clause for ApiException below legal
                if (false) {
                    throw (ApiException) null;
                }
                // Blank args such as "  " become an empty object instead of a parse error.
                result = core.handleRequest(method, TextHelpers.isBlank(args) ? new JSONObject() : new JSONObject(args), progress, cancelCheck).put("ok", true).toString();
            } catch (ApiException e) {
                // ApiException fields map to reply keys: httpStatus becomes status, subCode
                // becomes retryAfter and detail becomes message.
                result = new JSONObject().put("ok", false).put("code", e.code).put("status", e.httpStatus)
                        .put("retryAfter", e.subCode).put("platform", e.platform).put("message", e.detail).toString();
            } catch (JSONException e) {
                // Args that are not a JSON object, or any other JSONException inside, answer
                // INVALID_REQUEST with status 400.
                result = new JSONObject().put("ok", false).put("code", "INVALID_REQUEST").put("status", 400).toString();
            } catch (OutOfMemoryError e) {
                // The book store is cleared before the reply is built; OutOfMemoryError is an
                // Error, so the Exception clause below would not catch it.
                core.documentStore.bookStore.clear();
                result = new JSONObject().put("ok", false).put("code", "OUT_OF_MEMORY").put("status", 0).toString();
            } catch (Exception e) {
                // Other Errors still propagate.
                result = new JSONObject().put("ok", false).put("code", "INTERNAL").put("status", 0).toString();
            }
            Checks.requireNonNullSimple(result);
            // result is JSON text, so it goes in as a literal second argument, next to the id the
            // page uses to match the reply.
            MainActivity.postScript(mainActivity, "window.__ictoDone(" + callbackId + "," + result + ")");
        } catch (JSONException e) {
            // Reached only if building a reply itself throws JSONException; it is rethrown
            // unchecked because run cannot declare it.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
