/*
 * Acts on the page's reply to the back-button hook. evaluateJavascript returns JSON, so the string
 * is "true" only when the page handled the press; otherwise the WebView goes back in history if it
 * can, or the activity finishes.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.meltenia.app.MainActivity;

public final class BackPressCallback implements ValueCallback {
    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String jsResult = (String) value;
        MainActivity owner = this.activity;
        if (!Checks.equalsNullable(jsResult, "true")) {
            WebView webView = owner.web;
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
            owner.finish();
        }
    }
}
