/*
 * Resends a native-share payload one attempt later. Every mode raises the stored attempt by one
 * and calls dispatchNativeShare with it, so modes 0 and 1 behave the same. NativeShareCallback
 * posts it in mode 1 after a 250 ms wait.
 */
package online.caltalor.app;

import runtime.NullChecks;

public final class RetryPayloadTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final String payload;

    public final int attempt;

    public RetryPayloadTask(MainActivity mainActivity, String str, int i, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.payload = str;
        this.attempt = i;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int attempt = this.attempt;
        String payload = this.payload;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                NullChecks.checkParameter("this$0", activity);
                NullChecks.checkParameter("$payload", payload);
                // Only the local copy is raised, so running the same task again sends the same
                // number. Attempt 5 becomes dispatchNativeShare(6, payload).
                attempt++;
                activity.dispatchNativeShare(attempt, payload);
                return;
            }
            default: {
                NullChecks.checkParameter("this$0", activity);
                NullChecks.checkParameter("$payload", payload);
                attempt++;
                activity.dispatchNativeShare(attempt, payload);
                return;
            }
        }
    }
}
