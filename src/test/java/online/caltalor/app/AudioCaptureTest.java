/*
 * Robolectric tests that drive the page's audio capture interface from a launched MainActivity.
 * The microphone is replaced by a ShadowAudioRecord source that plays a 440 Hz tone and then
 * silence at roughly real speed. The test starts, stops or aborts a request and waits for the
 * capture executor to drain. It then reads the events the page would receive from PageRecorder and
 * checks which start, segment, end and error events arrive, and in what order. It also covers a
 * request that waits for the RECORD_AUDIO permission and one that is refused.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureTest {

    private MainActivity activity;
    private CaltalorAudioCapture audio;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken from the web view's "CaltalorAudio" interface, so the tests call the same object
        // the page calls.
        audio = (CaltalorAudioCapture) shadowOf(activity.webView).getJavascriptInterface("CaltalorAudio");
    }

    /** A microphone that hears a 440 Hz tone for toneBytes, then silence, at about real speed. */
    private static void microphone(int toneBytes, CountDownLatch open) {
        // A byte count kept across reads; it is held in an array so the anonymous source below can
        // update it.
        int[] heard = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Each read blocks until the latch reaches zero. A latch made with count 0
                    // never blocks, while the aborted-speech test holds reads back with count 1.
                    open.await();
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                for (int i = 0; i + 1 < size; i += 2, heard[0] += 2) {
                    // heard[0] counts bytes, two per sample, so the phase is 2π·440·n/16000 for
                    // sample n. For example, heard[0]=8 (n=4) gives 8000·sin(0.691) ≈ 5099. Once
                    // toneBytes is reached, every sample is 0.
                    short sample = heard[0] < toneBytes ? (short) (8000 * Math.sin(heard[0] / 2 * 2 * Math.PI * 440 / 16000)) : 0;
                    // Each sample is stored little-endian: the low byte first, then the high byte.
                    data[offset + i] = (byte) sample;
                    data[offset + i + 1] = (byte) (sample >> 8);
                }
                return size;
            }
        });
    }

    /** Waits for the capture loop to end, then delivers its events to the page. */
    private List<String> eventsAfterTheLoop() throws Exception {
        // Runs the main-thread work posted so far, such as starting the loop.
        shadowOf(Looper.getMainLooper()).idle();
        // Submits an empty task to the capture executor and waits up to 20 seconds for it. This
        // holds the test until the work queued before it has finished.
        audio.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Runs the event scripts that the loop posted back to the main thread, so they reach the
        // recorder.
        shadowOf(Looper.getMainLooper()).idle();
        return PageRecorder.of(activity).events();
    }

    @Test
    public void speechIsSentAsOneSegmentBetweenStartAndEnd() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // 16000 tone bytes are 8000 samples, which is half a second at the 16000-per-second rate
        // of the tone formula. Endless silence follows.
        microphone(16000, new CountDownLatch(0));
        audio.start("r1", false, false);
        List<String> events = eventsAfterTheLoop();
        // Start, one segment, end: with both flags false, the request finished by itself after the
        // speech turned to silence, without any call to stop.
        assertEquals(3, events.size());
        assertEquals("caltalor:audio-start {\"requestId\":\"r1\"}", events.get(0));
        assertEquals("caltalor:audio-end {\"requestId\":\"r1\"}", events.get(2));
        JSONObject segment = new JSONObject(events.get(1).substring("caltalor:audio-segment ".length()));
        assertEquals("r1", segment.getString("requestId"));
        byte[] pcm = Base64.decode(segment.getString("data"), Base64.DEFAULT);
        // The segment holds the whole tone plus at least PAUSE_BYTES of the silence that followed
        // it.
        assertTrue(pcm.length >= 16000 + StartRunnable.PAUSE_BYTES);
        short peak = 0;
        for (int i = 0; i < 16000; i += 2) {
            // Rebuilds each little-endian sample from its two bytes. A peak above 7900 shows the
            // 8000-amplitude tone arrived unscaled.
            peak = (short) Math.max(peak, (pcm[i] & 0xff) | (pcm[i + 1] << 8));
        }
        assertTrue(peak > 7900);
    }

    @Test
    public void silenceSendsNoSegment() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(0, new CountDownLatch(0));
        audio.start("r2", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        audio.stop();
        assertEquals(List.of("caltalor:audio-start {\"requestId\":\"r2\"}", "caltalor:audio-end {\"requestId\":\"r2\"}"), eventsAfterTheLoop());
    }

    @Test
    public void heldSpeechIsSentWholeOnStop() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(16000, new CountDownLatch(0));
        audio.start("r3", false, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the loop time to hear the tone and some silence. With the third flag true, the
        // segment arrives only once stop is called.
        Thread.sleep(500);
        audio.stop();
        List<String> events = eventsAfterTheLoop();
        assertEquals(3, events.size());
        assertTrue(events.get(1).startsWith("caltalor:audio-segment"));
    }

    @Test
    public void abortedSpeechNeverReachesThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CountDownLatch open = new CountDownLatch(1);
        // The tone never ends, but the closed latch keeps every read waiting until after abort.
        microphone(Integer.MAX_VALUE, open);
        audio.start("r4", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        audio.abort();
        shadowOf(Looper.getMainLooper()).idle();
        open.countDown();
        // Only the start event arrives: after abort, neither a segment nor an end event reaches
        // the page.
        assertEquals(List.of("caltalor:audio-start {\"requestId\":\"r4\"}"), eventsAfterTheLoop());
    }

    @Test
    public void aRequestWaitsForThePermission() throws Exception {
        // No permission has been granted yet, so start has to wait.
        microphone(0, new CountDownLatch(0));
        audio.start("r5", true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The request stays parked on the capture object while the permission request is pending.
        assertEquals("r5", audio.request.requestId);
        assertEquals(activity.audioPermissionRequestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Delivering the grant through the activity's callback is what starts the parked request.
        activity.onRequestPermissionsResult(activity.audioPermissionRequestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        audio.stop();
        assertEquals(List.of("caltalor:audio-start {\"requestId\":\"r5\"}", "caltalor:audio-end {\"requestId\":\"r5\"}"), eventsAfterTheLoop());
    }

    @Test
    public void aRefusedPermissionEndsTheRequestWithAnError() throws Exception {
        audio.start("r6", false, false);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onRequestPermissionsResult(activity.audioPermissionRequestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial produces a single error event and no start event.
        assertEquals(List.of("caltalor:audio-error {\"requestId\":\"r6\"}"), eventsAfterTheLoop());
    }
}
