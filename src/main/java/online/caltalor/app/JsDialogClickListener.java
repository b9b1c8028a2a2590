/*
 * Settles a page's JavaScript dialog when a dialog button is pressed. The mode chosen at
 * construction decides the answer: modes 0 and 1 confirm the JsResult, and mode 2 and any other
 * mode cancel it. Each branch dismisses the dialog first, then answers the result so the waiting
 * script resumes.
 */
package online.caltalor.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import runtime.NullChecks;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final int mode;

    public final JsResult result;

    public JsDialogClickListener(JsResult jsResult, int i) {
        this.mode = i;
        this.result = jsResult;
    }

    /**
     * The button index i is ignored, so the listener gives the same answer for whichever button it
     * is attached to.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0:
                NullChecks.checkParameter("$result", this.result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                this.result.confirm();
                break;
            case 1:
                NullChecks.checkParameter("$result", this.result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                this.result.confirm();
                break;
            case 2:
                NullChecks.checkParameter("$result", this.result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                this.result.cancel();
                break;
            default:
                // Modes other than 0, 1 and 2 need a JsPromptResult, or this cast throws
                // ClassCastException.
                JsResult result = (JsPromptResult) this.result;
                NullChecks.checkParameter("$result", result);
                NullChecks.checkParameter("dialog", dialogInterface);
                dialogInterface.dismiss();
                result.cancel();
        }
    }
}
