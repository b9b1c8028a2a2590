/*
 * Robolectric tests for content that reaches the page from outside the web view. Shared text and
 * images, a picked image and a camera photo are each sent as a native-share event. MainActivity
 * first evaluates READY_SCRIPT and sends a queued event only after the page's callback answers
 * "true". The tests play the page by answering those callbacks through PageRecorder. Further tests
 * cover the popup window's size and the events it sends, closing the popup, and the keep-screen-on
 * window flag.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPopupTest {

    /**
     * Fixed bytes served through the content resolver or written as the camera file; the events
     * are compared against their base64.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};
    /**
     * NO_WRAP matches the single-line base64 carried in the events.
     */
    private static final String PICTURE_BASE64 = Base64.encodeToString(PICTURE, Base64.NO_WRAP);

    private static MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idles the main looper, so work posted during setup, such as the first readiness poll,
        // has run.
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity.CaltalorNative page(MainActivity activity) {
        return (MainActivity.CaltalorNative) shadowOf(activity.webView).getJavascriptInterface("CaltalorNative");
    }

    @Test
    public void sharedTextReachesThePageOnceItIsReady() {
        PageRecorder page = PageRecorder.of(launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Rapat jam 9")));
        // Nothing is sent before the page says it is ready: the only script so far is the
        // readiness poll.
        assertEquals(List.of(MainActivity.READY_SCRIPT), page.scripts);
        // Answering true releases the queued share as one native-share event.
        page.answer("true");
        assertEquals(List.of("caltalor:native-share {\"text\":\"Rapat jam 9\"}"), page.events());
    }

    @Test
    public void aPageNotReadyIsAskedAgain() {
        PageRecorder page = PageRecorder.of(launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")));
        // A false answer schedules another poll instead of sending the share.
        page.answer("false");
        // 250 ms of looper time lets the retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(List.of(MainActivity.READY_SCRIPT, MainActivity.READY_SCRIPT), page.scripts);
        // The second poll's callback carries attempt 1.
        assertEquals(1, ((NativeShareCallback) page.callbacks.get(1)).attempt);
        assertEquals(List.of(), page.events());
    }

    @Test
    public void sharedAndPickedImagesReachThePageAsBase64() {
        Uri picture = Uri.parse("content://gallery/1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture)).get();
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PICTURE));
        activity = Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup().get();
        idle();
        PageRecorder.of(activity).answer("true");
        // The JSON encoding escapes the slash in the type, giving image\/png.
        assertEquals(List.of("caltalor:native-share {\"type\":\"image\\/png\",\"data\":\"" + PICTURE_BASE64 + "\"}"), PageRecorder.of(activity).events());

        // A popup launched with the photo action opens an image picker for a result straight away.
        activity = launch(new Intent().putExtra("caltalor-popup", true).putExtra("caltalor-action", "photo"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2051, picker.requestCode);
        shadowOf(activity.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PICTURE));
        // The picker returns the picture's URI; a picked image is sent without a type field.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        PageRecorder.of(activity).answer("true");
        assertEquals(List.of("caltalor:native-share {\"data\":\"" + PICTURE_BASE64 + "\"}"), PageRecorder.of(activity).events());
    }

    @Test
    public void aCameraPhotoReachesThePage() throws Exception {
        MainActivity activity = launch(new Intent().putExtra("caltalor-popup", true).putExtra("caltalor-action", "camera"));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2052, camera.requestCode);
        // The camera is told to write to the URI that the activity keeps in cameraUri.
        assertEquals(activity.cameraUri, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Plays the camera by writing the bytes into the first file in cache/caltalor-camera.
        File[] files = new File(activity.getCacheDir(), "caltalor-camera").listFiles();
        try (FileOutputStream out = new FileOutputStream(files[0])) {
            out.write(PICTURE);
        }
        // The result carries no data intent, yet the event holds the file's bytes, typed
        // image/jpeg.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        PageRecorder.of(activity).answer("true");
        assertEquals(List.of("caltalor:native-share {\"type\":\"image\\/jpeg\",\"data\":\"" + PICTURE_BASE64 + "\"}"),
                PageRecorder.of(activity).events());
    }

    @Test
    public void popupOpensSmallTellsThePageAndClosesFull() {
        MainActivity activity = launch(new Intent().putExtra("caltalor-popup", true).putExtra("caltalor-action", "voice"));
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertTrue(activity.popupActive);
        assertEquals(Gravity.BOTTOM, window.gravity);
        // The popup is 60% of the screen height, truncated to an int; for example, a 1920-pixel
        // screen gives 1152.
        assertEquals((int) (activity.getResources().getDisplayMetrics().heightPixels * .6f), window.height);
        PageRecorder page = PageRecorder.of(activity);
        // Two readiness polls, one per queued event, both answered ready; they produce popup
        // active true, then quick-voice.
        page.callbacks.get(0).onReceiveValue("true");
        page.callbacks.get(1).onReceiveValue("true");
        assertEquals(List.of("caltalor:popup {\"active\":true}", "caltalor:quick-voice {}"), page.events());

        // Closing restores a full-height window and tells the page that the popup is no longer
        // active.
        page(activity).closePopup();
        idle();
        assertFalse(activity.popupActive);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().height);
        assertEquals("caltalor:popup {\"active\":false}", page.events().get(2));
    }

    @Test
    public void keepScreenOnSetsAndClearsTheWindowFlag() {
        MainActivity activity = launch(new Intent());
        page(activity).setKeepScreenOn(true);
        idle();
        // setKeepScreenOn takes effect only once the main looper has run, which is why each call
        // is followed by an idle.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        page(activity).setKeepScreenOn(false);
        idle();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }
}
