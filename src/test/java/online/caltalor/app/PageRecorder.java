package online.caltalor.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** The web view as the tests see it: every script the app evaluates, with its callback, in order. */
@Implements(WebView.class)
public class PageRecorder extends ShadowWebView {

    public static final List<String> scripts = new ArrayList<>();
    public static final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    @Resetter
    public static void forget() {
        ShadowWebView.reset();
        scripts.clear();
        callbacks.clear();
    }

    /** The events sent to the page, as "name detail". */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        for (String script : scripts) {
            if (script.startsWith("window.dispatchEvent(new CustomEvent('")) {
                String rest = script.substring(38);
                events.add(rest.substring(0, rest.indexOf('\'')) + " "
                        + rest.substring(rest.indexOf("{detail:") + 8, rest.length() - 4));
            }
        }
        return events;
    }

    /** Answers the last readiness poll the way the page does. */
    public static void answer(String value) {
        callbacks.get(callbacks.size() - 1).onReceiveValue(value);
    }
}
