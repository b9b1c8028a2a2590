/*
 * Shows the page's alert, confirm and prompt dialogs as native AlertDialogs and reports the user's
 * choice through the JsResult. Each button and a cancel of the dialog has a listener with its own
 * mode number.
 */
package online.caltalor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

/**
 * Shows the page's alert, confirm and prompt dialogs; every way out of a dialog answers its result.
 */
public class RustWebChromeClient extends WebChromeClient {

    public final Activity activity;

    public RustWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * The cancel listener answers the page when the dialog is dismissed without a button, so the
     * script does not stay blocked.
     */
    private AlertDialog.Builder dialog(String message, JsResult result, int cancelMode) {
        return new AlertDialog.Builder(activity).setMessage(message)
                .setOnCancelListener(new JsDialogCancelListener(result, cancelMode));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        dialog(message, result, 0)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .show();
        // Returning true means this client handles the dialog, and the page waits until a listener
        // answers the result.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        dialog(message, result, 1)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        // The field starts with the page's default value, which the confirm listener reads back
        // from input.
        input.setText(defaultValue);
        dialog(message, result, 2).setView(input)
                .setPositiveButton(android.R.string.ok, new PromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .show();
        return true;
    }
}
