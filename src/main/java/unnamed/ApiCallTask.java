/*
 * Wraps one built RequestBuilder as an ApiTask and sends its outcome to a TaskSource. requiresAuth
 * and getApis read the request's fields directly. execute unwraps the request's executor twice to
 * reach the ApiExecutor, then runs it with the context's connection and the callback. Every
 * failure ends on the callback: a status becomes a StatusException, or a ResolvableStatusException
 * when status.c is set, and runtime errors are set unchanged. onResult records the callback in a
 * registry map and attaches a listener to its result on the main executor.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import java.util.Map;

public final class ApiCallTask extends ApiTask {
    public final TaskSource callback;
    public final c1 holder;
    public final RequestBuilder request;

    public ApiCallTask(int i, RequestBuilder requestBuilder, TaskSource taskSource, c1 holder) {
        super(i);
        this.callback = taskSource;
        this.request = requestBuilder;
        this.holder = holder;
        // Mode 2 rejects requests with requiresAuth set; RequestBuilder.build keeps that flag only
        // when apis is non-null.
        if (i == 2 && requestBuilder.requiresAuth) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean requiresAuth(CallContext k) {
        return this.request.requiresAuth;
    }

    @Override
    public final ConsentApi[] getApis(CallContext k) {
        return this.request.apis;
    }

    @Override
    public final void fail(Status status) {
        this.holder.getClass();
        StatusException statusException = status.c != null ? new ResolvableStatusException(status) : new StatusException(status);
        this.callback.setException(statusException);
    }

    @Override
    public final void failWith(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override
    public final void execute(CallContext k) {
        TaskSource taskSource = this.callback;
        try {
            // makes the catch clauses for remote exceptions below legal
            if (false) {
                throw (DeadObjectException) null;
            }
            // The request's executor is the builder that build stored, and that builder's own
            // executor is the ApiExecutor.
            ConnectionClient connectionClient = k.connection;
            ((ApiExecutor) ((RequestBuilder) this.request.executor).executor).execute(connectionClient, taskSource);
        } catch (DeadObjectException e) {
            // A dead binder leaves execute unchanged instead of failing the callback, unlike the
            // other RemoteExceptions below.
            throw sneakyThrow(e);
        } catch (RemoteException e) {
            fail(ApiTask.statusOf(e));
        } catch (RuntimeException e) {
            taskSource.setException(e);
        }
    }

    @Override
    public final void onResult(Registry registry, boolean z) {
        Boolean valueOf = Boolean.valueOf(z);
        Map map = (Map) registry.second;
        TaskSource taskSource = this.callback;
        // The callback is mapped to z in the registry's map before the listener is attached below.
        map.put(taskSource, valueOf);
        TaskHandle taskHandle = taskSource.handle;
        taskHandle.getClass();
        g3 executor = ExecutorHolder.MAIN;
        // A Registry with tag 6, built from this registry and the callback, becomes the listener
        // handed to the result through a ResultNotifier on the main executor.
        Registry removal = new Registry(registry, taskSource, 6);
        taskHandle.result.addListener(new ResultNotifier(executor, removal));
        taskHandle.release();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception object is thrown as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
