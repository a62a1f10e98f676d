/*
 * ApiTask of mode 4. When executed, it removes the null-keyed entry from the context's listeners
 * and completes its callback's handle with Boolean.FALSE. requiresAuth and getApis pass the same
 * lookup to Z0.a and then report no auth and no apis. Status failures become plain
 * StatusExceptions, and onResult does nothing.
 */
package unnamed;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public final class ListenerRemovalTask extends ApiTask {
    public final TaskSource callback;

    public ListenerRemovalTask(TaskSource taskSource) {
        super(4);
        this.callback = taskSource;
    }

    @Override
    public final boolean requiresAuth(CallContext k) {
        Z0.a(k.listeners.get(null));
        return false;
    }

    @Override
    public final ConsentApi[] getApis(CallContext k) {
        Z0.a(k.listeners.get(null));
        return null;
    }

    @Override
    public final void fail(Status status) {
        this.callback.setException(new StatusException(status));
    }

    @Override
    public final void failWith(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override
    public final void execute(CallContext k) throws DeadObjectException {
        try {
            // makes the catch clauses for remote exceptions below legal
            if (false) {
                throw (DeadObjectException) null;
            }
            complete(k);
        } catch (DeadObjectException e) {
            // The callback is failed first, and then the dead binder is rethrown so the caller
            // also sees it.
            fail(ApiTask.statusOf(e));
            throw e;
        } catch (RemoteException e) {
            fail(ApiTask.statusOf(e));
        } catch (RuntimeException e) {
            this.callback.setException(e);
        }
    }

    @Override
    public final void onResult(Registry registry, boolean z) {
    }

    public final void complete(CallContext k) {
        Z0.a(k.listeners.remove(null));
        TaskSource taskSource = this.callback;
        Boolean bool = Boolean.FALSE;
        TaskHandle taskHandle = taskSource.handle;
        // done is checked and set under the handle's lock, so only the first completion stores
        // FALSE; later calls return without notifying.
        synchronized (taskHandle.lock) {
            if (!taskHandle.done) {
                taskHandle.done = true;
                taskHandle.value = bool;
            } else {
                return;
            }
        }
        // Listeners are notified after the lock is released.
        taskHandle.result.notifyComplete(taskHandle);
    }
}
