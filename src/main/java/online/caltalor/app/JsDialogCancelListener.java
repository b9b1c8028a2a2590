/*
 * Settles a page's JavaScript dialog when the native dialog is cancelled, for example by the back
 * key. The dialog is dismissed and the stored JsResult is cancelled, which releases the script
 * waiting on it. The mode set at construction picks the branch: modes 0 and 1 act the same, and
 * any other mode treats the result as a prompt result.
 */
package online.caltalor.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import runtime.NullChecks;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;

    public final JsResult result;

    public JsDialogCancelListener(JsResult jsResult, int i) {
        this.mode = i;
        this.result = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (mode) {
            case 0:
                NullChecks.checkParameter("$result", this.result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            case 1:
                NullChecks.checkParameter("$result", this.result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            default:
                // Any mode other than 0 or 1 needs a JsPromptResult, or this cast throws
                // ClassCastException.
                JsResult jsResult = (JsPromptResult) this.result;
                NullChecks.checkParameter("$result", jsResult);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                jsResult.cancel();
        }
    }
}
