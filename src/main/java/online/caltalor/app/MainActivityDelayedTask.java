/*
 * Runs deferred activity steps picked by mode. Mode 0 records the text-to-speech engine's start
 * status. The other modes rerun a readiness poll with the step count raised by one: modes 1 and 4
 * poll for popup activity, and modes 2 and 3 for quick voice.
 */
package online.caltalor.app;

import android.speech.tts.TextToSpeech;

import runtime.NullChecks;
import tuples.ValuePair;

public final class MainActivityDelayedTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    /**
     * In mode 0 this holds the TextToSpeech status code; in the other modes it is the poll attempt
     * count.
     */
    public final int step;

    public MainActivityDelayedTask(MainActivity mainActivity, int i, int i2) {
        this.mode = i2;
        this.activity = mainActivity;
        this.step = i;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        int step = this.step;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                NullChecks.checkParameter("this$0", activity);
                activity.ttsInitialized = true;
                // Only TextToSpeech.SUCCESS marks the engine available; ttsInitialized becomes
                // true whatever the status.
                activity.ttsAvailable = step == TextToSpeech.SUCCESS;
                // Speak the text that was queued while the engine was starting.
                ValuePair pending = activity.pendingSpeech;
                activity.pendingSpeech = null;
                if (pending != null) {
                    activity.speak((String) pending.first, (String) pending.second);
                }
                return;
            }
            case 1: {
                NullChecks.checkParameter("this$0", activity);
                activity.notifyPopupActive(step + 1);
                return;
            }
            case 2: {
                NullChecks.checkParameter("this$0", activity);
                activity.triggerQuickVoice(step + 1);
                return;
            }
            case 3: {
                NullChecks.checkParameter("this$0", activity);
                activity.triggerQuickVoice(step + 1);
                return;
            }
            default: {
                NullChecks.checkParameter("this$0", activity);
                activity.notifyPopupActive(step + 1);
                return;
            }
        }
    }
}
