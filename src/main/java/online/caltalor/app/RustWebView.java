package online.caltalor.app;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view that the Rust core drives: known to it by a label and a numeric id.
 */
public class RustWebView extends WebView {

    public final String label;

    private final int webViewId;

    /**
     * label and webViewId are fixed here; MainActivity passes "main" and 1.
     */
    public RustWebView(Context context, String label, int webViewId) {
        super(context);
        this.label = label;
        this.webViewId = webViewId;
    }

    public int getWebViewId() {
        return webViewId;
    }

    /** Runs a script for the Rust core; its result goes back to the core under the same id. */
    public void evalScript(int id, String script) {
        evaluateJavascript(script, new JsResultCallback(this, id, 2));
    }
}
