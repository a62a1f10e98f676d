/*
 * Sends every failure result of the consent request to IntentRouter.stop and ignores the result
 * value itself.
 */
package unnamed;

/**
 * Failure listener of the consent request: a request that fails stops listening.
 */
public final class HelperTaskListener implements Callback {
    public final IntentRouter helper;

    public HelperTaskListener(IntentRouter helper) {
        this.helper = helper;
    }

    @Override
    public void onResult(Object result) {
        helper.stop();
    }
}
