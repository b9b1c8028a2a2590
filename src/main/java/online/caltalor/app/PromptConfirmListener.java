package online.caltalor.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

import runtime.NullChecks;

/**
 * Confirms a JavaScript prompt with the trimmed text from the input box.
 */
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
        String string = this.input.getText().toString();
        // Trim control characters and spaces from both ends.
        int length = string.length() - 1;
        int i3 = 0;
        boolean z = false;
        // This trims the same way String.trim() does. Every char at or below a space is stripped
        // from both ends, so input made only of such characters gives "".
        while (i3 <= length) {
            char cCharAt = string.charAt(!z ? i3 : length);
            boolean z2 = cCharAt < ' ' || cCharAt == ' ';
            if (!z) {
                if (!z2) {
                    z = true;
                } else {
                    i3++;
                }
            } else if (!z2) {
                break;
            } else {
                length--;
            }
        }
        String string2 = string.subSequence(i3, length + 1).toString();
        this.result.confirm(string2);
    }
}
