/*
 * Runs activity actions that end or redirect something, picked by mode: restart the popup
 * readiness poll at step 0, open screen saver settings, close the popup, stop text-to-speech, stop
 * listening, or cancel listening. A missing settings screen is reported to the page as a
 * caltalor:display-error event. Other exceptions leave run through rethrow.
 */
package online.caltalor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;

import org.json.JSONObject;

import runtime.NullChecks;

public final class SpeechStopTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public SpeechStopTask(MainActivity mainActivity, int i) {
        this.mode = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        try {
            int mode = this.mode;
            MainActivity activity = this.activity;
            switch (mode) {
                case 0: {
                    NullChecks.checkParameter("this$0", activity);
                    // Starting at 0 gives the poll its full allowance of retries before
                    // JsResultCallback stops at 40.
                    activity.notifyPopupActive(0);
                    return;
                }
                case 1:
                    NullChecks.checkParameter("this$0", activity);
                    try {
                        activity.startActivity(new Intent("android.settings.DREAM_SETTINGS"));
                    } catch (ActivityNotFoundException notFound) {
                        JSONObject object = new JSONObject()
                                .put("message", "Pengaturan screen saver tidak tersedia di perangkat ini.");
                        NullChecks.checkExpression("put(...)", object);
                        activity.dispatchEvent("caltalor:display-error", object);
                    }
                    return;
                case 2: {
                    NullChecks.checkParameter("this$0", activity);
                    activity.popupActive = false;
                    // MATCH_PARENT returns the window to full size before the page is told the popup
                    // is closed.
                    activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    JSONObject object = new JSONObject().put("active", false);
                    NullChecks.checkExpression("put(...)", object);
                    activity.dispatchEvent("caltalor:popup", object);
                    // Passing true lets the task go to the back even when this activity is not its
                    // root.
                    activity.moveTaskToBack(true);
                    return;
                }
                case 3: {
                    NullChecks.checkParameter("this$0", activity);
                    // With the queued text cleared, MainActivityDelayedTask mode 0 finds nothing
                    // to speak when the engine finishes starting. With currentSpeechId cleared,
                    // SpeechStateTask drops progress events from the stopped utterance.
                    activity.pendingSpeech = null;
                    activity.currentSpeechId = null;
                    TextToSpeech speech = activity.textToSpeech;
                    if (speech != null) {
                        // With no engine, only the fields are reset.
                        speech.stop();
                    }
                    return;
                }
                case 4: {
                    NullChecks.checkParameter("this$0", activity);
                    // In both listening modes, listening is cleared before the recognizer call, so
                    // the flag is false even when no recognizer exists.
                    activity.listening = false;
                    SpeechRecognizer recognizer = activity.speechRecognizer;
                    if (recognizer != null) {
                        // stopListening ends audio capture but still lets the recognizer deliver
                        // results for what was heard.
                        recognizer.stopListening();
                    }
                    return;
                }
                default: {
                    activity.listening = false;
                    SpeechRecognizer recognizer = activity.speechRecognizer;
                    if (recognizer != null) {
                        // cancel discards the session without results, so the page is told
                        // directly that native voice input has ended.
                        recognizer.cancel();
                    }
                    MainActivity.dispatchSimpleEvent("caltalor:native-voice-end", activity);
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
