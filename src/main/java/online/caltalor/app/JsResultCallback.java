/*
 * Receives the string results of WebView script evaluations and acts on them by mode. Modes 0 and
 * 1 poll the page for readiness: a result of "true" sends a popup-active or quick-voice event to
 * the page, and anything else reposts a MainActivityDelayedTask that runs the check again after
 * 250 ms. Any other mode passes the result, the webview's label and the stored int to Rust.onEval.
 */
package online.caltalor.app;

import android.view.KeyEvent;
import android.webkit.ValueCallback;

import org.json.JSONObject;

import runtime.NullChecks;

public final class JsResultCallback implements ValueCallback {

    public final int mode;

    /**
     * This is a MainActivity in modes 0 and 1 and a RustWebView otherwise; a mismatch throws
     * ClassCastException in onReceiveValue.
     */
    public final KeyEvent.Callback owner;

    public final int attempts;

    public JsResultCallback(KeyEvent.Callback owner, int attempts, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.attempts = attempts;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        try {
            switch (mode) {
                case 0:
                    MainActivity mainActivity = (MainActivity) owner;
                    String ready = (String) obj;
                    // evaluateJavascript returns JSON text, so a script value of boolean true
                    // arrives as the string "true". Any other value counts as not ready.
                    boolean isReady = NullChecks.areEqual(ready, "true");
                    if (!isReady) {
                        // Retries stop once attempts reaches 40. A callback holding 39 reposts
                        // with step 39, and MainActivityDelayedTask mode 4 then calls
                        // notifyPopupActive(40).
                        if (attempts < 40) {
                            mainActivity.getWindow().getDecorView().postDelayed(new MainActivityDelayedTask(mainActivity, attempts, 4), 250L);
                        }
                    } else {
                        JSONObject detail = new JSONObject().put("active", true);
                        NullChecks.checkExpression("put(...)", detail);
                        mainActivity.dispatchEvent("caltalor:popup", detail);
                    }
                    break;
                case 1:
                    MainActivity mainActivity2 = (MainActivity) owner;
                    String ready2 = (String) obj;
                    boolean ready3 = NullChecks.areEqual(ready2, "true");
                    if (!ready3) {
                        if (attempts < 40) {
                            mainActivity2.getWindow().getDecorView().postDelayed(new MainActivityDelayedTask(mainActivity2, attempts, 3), 250L);
                        }
                    } else {
                        MainActivity.dispatchSimpleEvent("caltalor:quick-voice", mainActivity2);
                    }
                    break;
                default:
                    RustWebView webView = (RustWebView) owner;
                    String result = (String) obj;
                    NullChecks.checkParameter("this$0", webView);
                    String label = webView.label;
                    NullChecks.checkNotNull(result);
                    Rust.onEval(label, attempts, result);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
