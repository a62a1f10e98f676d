/*
 * Forwards progress pairs of fraction and message to the page's optional __ictoProgress hook,
 * tagged with this reporter's id. The message is JSON-quoted so any text becomes a valid
 * JavaScript string. For example, id 3, 0.5 and "abc" post
 * window.__ictoProgress&&window.__ictoProgress(3,0.5,"abc").
 */
package com.meltenia.app;

import org.json.JSONObject;

import unnamed.BinaryFunction;
import unnamed.FunctionBase;
import unnamed.KeyStoreMode;

public final class ProgressCallback extends FunctionBase implements BinaryFunction, ProgressReporter {
    public final int progressId;
    public final MainActivity activity;

    public ProgressCallback(MainActivity activity, int progressId) {
        this.activity = activity;
        this.progressId = progressId;
    }

    @Override
    public final Object apply(Object fraction, Object message) {
        double d = ((Number) fraction).doubleValue();
        String msgJson = JSONObject.quote((String) message);
        String script = "window.__ictoProgress&&window.__ictoProgress("
                        + this.progressId + "," + d + "," + msgJson + ")";
        MainActivity.postScript(this.activity, script);
        return KeyStoreMode.UNIT;
    }
}
