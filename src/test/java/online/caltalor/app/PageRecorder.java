package online.caltalor.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The web view as the tests see it: every script the app evaluates, with its callback, in order. */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    public final List<String> scripts = new ArrayList<>();
    public final List<ValueCallback<String>> callbacks = new ArrayList<>();

    public static PageRecorder of(MainActivity activity) {
        // Works only where this class is the active shadow for WebView.
        return Shadow.extract(activity.webView);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The callback is kept, not called, so a test decides when and how the page answers.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The events sent to the page, as "name detail". */
    public List<String> events() {
        List<String> events = new ArrayList<>();
        for (String script : scripts) {
            if (script.startsWith("window.dispatchEvent(new CustomEvent('")) {
                // 38 is the length of the prefix, leaving the event name, its closing quote and
                // the detail.
                String rest = script.substring(38);
                events.add(rest.substring(0, rest.indexOf('\'')) + " "
                        + rest.substring(rest.indexOf("{detail:") + 8, rest.length() - 4));
            }
        }
        return events;
    }

    /** Answers the last readiness poll the way the page does. */
    public void answer(String value) {
        // Always the latest script's callback; with none recorded this throws.
        callbacks.get(callbacks.size() - 1).onReceiveValue(value);
    }
}
