/*
 * Reports whether the activity has been destroyed, by returning its destroyed flag as a value, so
 * running work can poll for cancellation.
 */
package com.meltenia.app;

import unnamed.FunctionBase;
import unnamed.ValueProvider;

public final class CancelCheck extends FunctionBase implements ValueProvider, DownloadListener {
    public final MainActivity activity;

    public CancelCheck(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object getValue() {
        return this.activity.destroyed.get();
    }
}
