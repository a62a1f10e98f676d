package unnamed;

import android.app.Activity;

/**
 * Stand-in for Play services' SMS retriever client. Starting SMS user consent succeeds at once:
 * the device then delivers the SMS_RETRIEVED broadcast (on this machine the harness does) with
 * the consent intent.
 */
public final class RetrieverClient {
    public static final Object CLIENT_KEY = new Object();
    public static final Registry API = new Registry("SmsRetriever.API", CLIENT_KEY);

    public final Activity activity;
    public final Registry api;

    /**
     * Context, options and settings are ignored here, while a real Play services API client is
     * built from them.
     */
    public RetrieverClient(Activity context, Activity activity, Registry api, ClientOptions options, ClientSettings settings) {
        this.activity = activity;
        this.api = api;
    }

    /** Runs a built request (method 1: start SMS user consent) and returns its task. */
    public TaskHandle submit(int method, RequestBuilder request) {
        if (!(((RequestBuilder) request.executor).executor instanceof ApiExecutor)) {
            throw new IllegalArgumentException("execute parameter required");
        }
        TaskHandle task = new TaskHandle();
        task.succeed(null);
        return task;
    }
}
