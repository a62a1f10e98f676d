/*
 * onSuccess discards the value, so a successful request changes no state here.
 */
package unnamed;

/**
 * Success listener of the consent request; nothing waits on its success.
 */
public final class StatelessTaskListener implements Listener {
    @Override
    public void onSuccess(Object value) {
    }
}
