/*
 * Serves two roles chosen by variant. For variant 0, getValue gives the language preference, or
 * "fa" when it is empty; otherwise it gives the activity's resumed value. apply posts a received
 * code to the page.
 */
package unnamed;

import com.meltenia.app.MainActivity;

import org.json.JSONObject;

public final class SmsCodeHandler extends FunctionBase implements LanguageSource, Transform {
    public final int variant;
    public final MainActivity activity;

    public SmsCodeHandler(MainActivity mainActivity, int i) {
        this.variant = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object getValue() {
        switch (this.variant) {
            case 0:
                String prefString = this.activity.getPrefString("language");
                return prefString.length() == 0 ? "fa" : prefString;
            default:
                return this.activity.resumed;
        }
    }

    @Override
    public final Object apply(Object obj) {
        String code = (String) obj;
        Checks.requireNonNullParam(code, "code");
        // JSONObject.quote turns the code into a quoted, escaped string literal, and the && guard
        // skips the call when the page defines no __ictoSmsCode.
        MainActivity.postScript(this.activity, "window.__ictoSmsCode&&window.__ictoSmsCode(" + JSONObject.quote(code) + ")");
        return KeyStoreMode.UNIT;
    }
}
