/*
 * Tests MainActivity's speech bridge under Robolectric. Each test calls the CaltalorNative
 * JavaScript interface the way the page's script would, fires engine or recognizer callbacks
 * through Robolectric shadows, drains the main looper, and then compares the events the page
 * received. Every test gets a fresh activity from launch, so recorded events and speech state
 * never carry over from one test to the next.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    private MainActivity activity;
    /**
     * Taken from the web view's registered interface, so calls reach the same object the page's
     * script uses.
     */
    private MainActivity.CaltalorNative page;
    /**
     * Holds the events delivered to the page in order, each as an event name followed by its JSON
     * detail.
     */
    private PageRecorder recorder;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.CaltalorNative) shadowOf(activity.webView).getJavascriptInterface("CaltalorNative");
        recorder = PageRecorder.of(activity);
    }

    /**
     * Runs everything queued on the main looper. Work the activity posts there, such as speaking
     * or sending events, has not happened until this runs, so most checks come after it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowTextToSpeech engine() {
        return shadowOf(activity.textToSpeech);
    }

    @Test
    public void speechAskedBeforeInitIsSpokenOnceTheEngineIsReady() {
        // Asked before onInit: nothing is spoken yet. After SUCCESS the queued text is spoken with
        // QUEUE_FLUSH, and the page sees start and then done for the same id.
        page.speak("Selamat pagi", "s1");
        idle();
        assertNull(engine().getLastSpokenText());
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        assertEquals("Selamat pagi", engine().getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine().getQueueMode());
        assertEquals(List.of("caltalor:native-speech {\"id\":\"s1\",\"state\":\"start\"}",
                "caltalor:native-speech {\"id\":\"s1\",\"state\":\"done\"}"), recorder.events());
    }

    @Test
    public void aFailedEngineAnswersEverySpeechWithAnError() {
        // Once init reports ERROR, a later speak gets a single error event and the engine speaks
        // nothing.
        engine().getOnInitListener().onInit(TextToSpeech.ERROR);
        page.speak("Halo", "s2");
        idle();
        assertNull(engine().getLastSpokenText());
        assertEquals(List.of("caltalor:native-speech {\"id\":\"s2\",\"state\":\"error\"}"), recorder.events());
    }

    @Test
    public void stoppedSpeechSendsNoMoreEvents() {
        engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
        page.speak("Halo", "s3");
        // Stopping before the looper runs leaves no events at all, not even start, and clears
        // currentSpeechId.
        page.stopSpeaking();
        idle();
        assertTrue(engine().isStopped());
        assertNull(activity.currentSpeechId);
        assertEquals(List.of(), recorder.events());
    }

    @Test
    public void recognisedSpeechReachesThePageThenTheEnd() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.startListening("en-US");
        idle();
        ShadowSpeechRecognizer recognizer = shadowOf(activity.speechRecognizer);
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
                recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("halo dunia", "halo")));
        // Only the first candidate, "halo dunia", is forwarded. Each of the result and the error
        // below produces its own native-voice event followed by a native-voice-end, and
        // ERROR_NO_MATCH arrives as code 7.
        recognizer.triggerOnResults(results);
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertFalse(activity.listening);
        assertEquals(List.of("caltalor:native-voice {\"text\":\"halo dunia\"}", "caltalor:native-voice-end {}",
                "caltalor:native-voice {\"error\":7}", "caltalor:native-voice-end {}"), recorder.events());
    }

    @Test
    public void listeningWaitsForThePermissionAndEndsWhenRefused() {
        // A null language falls back to id-ID. Without the permission, a request is made with the
        // activity's request code and no recognizer exists until the answer comes.
        page.startListening(null);
        idle();
        assertEquals(activity.audioPermissionRequestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("id-ID", activity.speechLanguage);
        activity.onRequestPermissionsResult(activity.audioPermissionRequestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(activity.listening);
        assertNull(activity.speechRecognizer);
        assertEquals(List.of("caltalor:native-voice-end {}"), recorder.events());

        // A fresh activity and recorder, so the granted half starts with no leftover events or
        // state.
        launch();
        page.startListening("id-ID");
        idle();
        // The permission is granted before the result is delivered, so the recognizer is created
        // and receives the requested language.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(activity.audioPermissionRequestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("id-ID", shadowOf(activity.speechRecognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    }

    @Test
    public void cancelledListeningEndsAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        page.startListening("id-ID");
        // Cancelling before the looper runs ends with a single native-voice-end and no voice
        // event.
        page.cancelListening();
        idle();
        assertFalse(activity.listening);
        assertEquals(List.of("caltalor:native-voice-end {}"), recorder.events());
    }
}
