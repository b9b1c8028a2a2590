/*
 * Robolectric tests for MainActivity's wiring of its web view. They check the start URL and the
 * registered JavaScript interfaces and download listener. They check how ipc messages and script
 * results are logged under the Tauri/Rust tag. They also cover the answers the chrome client gives
 * for each way out of an alert, confirm or prompt dialog, and downloads queued from the listener
 * and from the page. A last test checks the Logger tag builder and PermissionHelper. Each test
 * launches a fresh activity and idles the main looper first.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup, so each test starts from a settled page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsThePageWithItsInterfaces() {
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://tauri.localhost/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("ipc") instanceof Ipc);
        assertTrue(web.getJavascriptInterface("CaltalorAudio") instanceof CaltalorAudioCapture);
        assertTrue(web.getJavascriptInterface("CaltalorNative") instanceof MainActivity.CaltalorNative);
        assertTrue(web.getDownloadListener() instanceof DownloadStartListener);
    }

    @Test
    public void pageMessagesReachTheRustCoreWithViewIdAndUrl() {
        // Reporting a page start sets the URL that later ipc messages are logged with.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "http://tauri.localhost/agenda", null);
        Ipc ipc = (Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc");
        ipc.postMessage("{\"cmd\":\"ping\"}");
        // A null message is dropped: only the ping is logged.
        ipc.postMessage(null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tauri/Rust");
        assertEquals(1, logs.size());
        // The log entry names web view 1 and the URL passed to onPageStarted.
        assertEquals("ipc from web view 1 at http://tauri.localhost/agenda: {\"cmd\":\"ping\"}", logs.get(0).msg);
    }

    @Test
    public void scriptResultsGoBackToTheRustCore() {
        // The id 7 travels with the script and comes back in the log once the page's value arrives
        // through the evaluation callback.
        activity.webView.evalScript(7, "1 + 1");
        assertEquals("1 + 1", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Plays the page by calling the evaluation callback with the value "2".
        PageRecorder.of(activity).answer("2");
        assertEquals("eval 7 in main: 2", ShadowLog.getLogsForTag("Tauri/Rust").get(0).msg);
    }

    @Test
    public void everyWayOutOfADialogAnswersThePage() {
        RustWebChromeClient chrome = (RustWebChromeClient) shadowOf(activity.webView).getWebChromeClient();
        // An alert gives true for OK and false for back. A confirm gives false for both the
        // negative button and back. A prompt returns its default text with the surrounding spaces
        // and newline trimmed.
        assertEquals("[true, false]", answers(r -> chrome.onJsAlert(null, "", "Halo", r), AlertDialog.BUTTON_POSITIVE, 0));
        assertEquals("[true, false, false]", answers(r -> chrome.onJsConfirm(null, "", "Yakin?", r), AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0));
        assertEquals("[Budi, false, false]", answers(r -> chrome.onJsPrompt(null, "", "Nama?", "  Budi\n", r), AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, 0));
    }

    /** Opens the dialog once per way out (a button, or 0 for back) and lists what the page got. */
    private static String answers(Consumer<JsPromptResult> open, int... ways) {
        List<Object> got = new ArrayList<>();
        for (int way : ways) {
            // Records the prompt's string when one was set, and otherwise the boolean result.
            JsPromptResult result = new JsPromptResult(answered -> got.add(((JsPromptResult) answered).getStringResult() != null
                    ? ((JsPromptResult) answered).getStringResult() : answered.getResult()));
            open.accept(result);
            // The dialog that the chrome client has just shown.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (way == 0) {
                dialog.onBackPressed();
            } else {
                dialog.getButton(way).performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            // A cancelled result is recorded here as false.
            if (shadowOf(result).wasCancelled()) {
                got.add(false);
            }
        }
        return got.toString();
    }

    @Test
    public void downloadsAreEnqueuedFromTheWebViewAndThePage() {
        // One download comes from the web view's listener, with a mimetype and length; the other
        // comes from the page's interface with only a URL.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://caltalor.online/a.pdf", "", "", "application/pdf", 10);
        ((MainActivity.CaltalorNative) shadowOf(activity.webView).getJavascriptInterface("CaltalorNative")).download("https://caltalor.online/b.pdf");
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Both reach the download manager, and request 1 is the page's.
        assertEquals(2, shadowOf(manager).getRequestCount());
        assertEquals("https://caltalor.online/b.pdf", shadowOf(shadowOf(manager).getRequest(1)).getUri().toString());
        // The file takes its name from the URL's last segment and is saved under Download.
        assertTrue(shadowOf(shadowOf(manager).getRequest(1)).getDestination().toString().endsWith("/Download/b.pdf"));
    }

    @Test
    public void helpersBuildTagsAndCheckEveryPermission() {
        assertEquals("Tauri", Logger.Companion.buildTag());
        // With no parts the tag is the bare prefix; parts are appended, joined with slashes.
        assertEquals("Tauri/a/b", Logger.Companion.buildTag("a", "b"));
        Application app = RuntimeEnvironment.getApplication();
        String[] both = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET};
        // An empty permission list counts as granted.
        assertTrue(PermissionHelper.hasPermissions(app, new String[0]));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // One missing permission out of two is enough for a false result.
        assertFalse(PermissionHelper.hasPermissions(app, both));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(PermissionHelper.hasPermissions(app, both));
    }
}
