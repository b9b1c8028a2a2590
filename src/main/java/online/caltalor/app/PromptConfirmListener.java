/*
 * Answers a JavaScript prompt from its OK button. The dialog is dismissed and the JsPromptResult
 * is confirmed with the text field's contents, which the waiting script receives as the return
 * value of prompt().
 */
package online.caltalor.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import runtime.NullChecks;

public final class PromptConfirmListener implements DialogInterface.OnClickListener {

    public final EditText input;

    public final JsPromptResult result;

    public PromptConfirmListener(EditText editText, JsPromptResult jsPromptResult) {
        this.input = editText;
        this.result = jsPromptResult;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NullChecks.checkParameter("dialog", dialogInterface);
        dialogInterface.dismiss();
        // Trim control characters and spaces from both ends.
        this.result.confirm(this.input.getText().toString().trim());
    }
}
