/*
 * Runs one of two speech jobs for the activity, picked by constructor argument order. (id,
 * activity, state) makes mode 0, which reports an utterance's progress to the page as a
 * caltalor:native-speech event. (activity, text, id) makes mode 1, which speaks the text under an
 * utterance id.
 */
package online.caltalor.app;

import org.json.JSONObject;

import runtime.NullChecks;

public final class SpeechStateTask implements Runnable {

    public final int mode;

    public final String id;

    public final MainActivity activity;

    public final String state;

    public SpeechStateTask(String str, MainActivity mainActivity, String str2) {
        this.mode = 0;
        this.id = str;
        this.activity = mainActivity;
        this.state = str2;
    }

    public SpeechStateTask(MainActivity mainActivity, String str, String str2) {
        this.mode = 1;
        this.activity = mainActivity;
        this.id = str;
        this.state = str2;
    }

    @Override
    public final void run() {
        try {
            int mode = this.mode;
            String state = this.state;
            String id = this.id;
            MainActivity activity = this.activity;
            switch (mode) {
                case 0: {
                    NullChecks.checkParameter("this$0", activity);
                    NullChecks.checkParameter("$state", state);
                    // Only the utterance currently being tracked is reported; events with a null
                    // id, or for a stopped or replaced utterance, are dropped.
                    if (id != null && id.equals(activity.currentSpeechId)) {
                        if (!state.equals("start")) {
                            // Any state other than start ends tracking, so later events for that
                            // id are ignored.
                            activity.currentSpeechId = null;
                        }
                        // The detail object carries the id and the state string unchanged.
                        JSONObject object = new JSONObject().put("id", id).put("state", state);
                        NullChecks.checkExpression("put(...)", object);
                        activity.dispatchEvent("caltalor:native-speech", object);
                    }
                    return;
                }
                default: {
                    // In this mode the first value is the text and the second the utterance id.
                    NullChecks.checkParameter("this$0", activity);
                    NullChecks.checkParameter("$text", id);
                    NullChecks.checkParameter("$id", state);
                    activity.speak(id, state);
                    return;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
