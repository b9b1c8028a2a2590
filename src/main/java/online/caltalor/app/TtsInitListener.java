/*
 * Forwards the text-to-speech engine's start status to the UI thread as MainActivityDelayedTask
 * mode 0, which records whether speech is available and speaks any queued text.
 */
package online.caltalor.app;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final MainActivity activity;

    public TtsInitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onInit(int status) {
        MainActivity mainActivity = this.activity;
        mainActivity.runOnUiThread(new MainActivityDelayedTask(mainActivity, status, 0));
    }
}
