/*
 * Starts or stops listening for retrieved SMS on the activity's IntentRouter. Starting stops the
 * router, registers an SmsBroadcastReceiver for the SMS_RETRIEVED action and keeps it on the
 * router. It then submits a user-consent request through a new RetrieverClient and attaches two
 * listeners on the main executor. Stopping, and any throwable during a start, ends in
 * helper.stop().
 */
package unnamed;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Build;

import com.meltenia.app.MainActivity;

public final class RegisterSmsRetrieverTask implements Runnable {
    public final boolean start;
    public final MainActivity activity;

    public RegisterSmsRetrieverTask(boolean start, MainActivity mainActivity) {
        this.start = start;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Checks.requireNonNullParam(mainActivity, "this$0");
        boolean start = this.start;
        IntentRouter helper = mainActivity.pendingRequests;
        if (start) {
            // Stopping first means each start begins from the stopped state.
            helper.stop();
            try {
                SmsBroadcastReceiver receiver = new SmsBroadcastReceiver(helper);
                IntentFilter filter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
                int sdkInt = Build.VERSION.SDK_INT;
                Activity host = (Activity) helper.activity;
                // From API 33, registration goes through CompatHelper; before that, the SEND
                // permission argument limits the broadcast to senders that hold it.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    CompatHelper.registerReceiver(host, receiver, filter);
                } else {
                    host.registerReceiver(receiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
                }
                helper.receiver = receiver;
                Activity clientActivity = (Activity) helper.activity;
                Object clientKey = RetrieverClient.CLIENT_KEY;
                ClientOptions options = DefaultOptions.INSTANCE;
                ClientSettings settings = ClientSettings.DEFAULT;
                Registry api = RetrieverClient.API;
                RetrieverClient client = new RetrieverClient(clientActivity, clientActivity, api, options, settings);
                RequestBuilder builder = new RequestBuilder();
                // requiresAuth survives build only because apis is set below; build clears it when
                // apis is null.
                builder.requiresAuth = true;
                // build stores this builder as the new request's executor, and ApiCallTask unwraps
                // it back to this ApiExecutor.
                builder.executor = new ApiExecutor(client);
                builder.apis = new NamedVersion[]{Utils.USER_CONSENT};
                builder.featureId = 1568;
                TaskHandle task = client.submit(1, builder.build());
                StatelessTaskListener statelessListener = new StatelessTaskListener();
                TaskResult result = task.result;
                TaskExecutor executor = ExecutorHolder.MAIN;
                result.addListener(new ResultNotifier(executor, statelessListener));
                task.release();
                HelperTaskListener helperListener = new HelperTaskListener(helper);
                result.addListener(new ResultNotifier(executor, helperListener));
                task.release();
                return;
            } catch (Throwable e) {
                // any failure while registering leaves the helper stopped
                helper.stop();
            }
        } else {
            helper.stop();
        }
    }
}
