/*
 * Acts on the page's readiness result for a native share. On "true" it fires a
 * caltalor:native-share event whose detail is the payload. Otherwise, while attempt is below 120,
 * it schedules RetryPayloadTask mode 1 after 250 ms.
 */
package online.caltalor.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import runtime.NullChecks;

public final class NativeShareCallback implements ValueCallback {

    public final WebView webView;

    public final String payload;

    public final int attempt;

    public final MainActivity activity;

    public NativeShareCallback(WebView webView, String str, int i, MainActivity mainActivity) {
        this.webView = webView;
        this.payload = str;
        this.attempt = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        boolean isAvailable = NullChecks.areEqual(value, "true");
        if (isAvailable) {
            // The payload is spliced in as raw script text, so it must be a valid JavaScript
            // expression such as a JSON object.
            this.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('caltalor:native-share',{detail:" + this.payload + "}));", null);
        } else if (this.attempt < 120) {
            MainActivity mainActivity = this.activity;
            mainActivity.getWindow().getDecorView().postDelayed(new RetryPayloadTask(mainActivity, this.payload, this.attempt, 1), 250L);
        }
    }
}
