package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageWithItsInterfaces() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("http://tauri.localhost/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("ipc") instanceof Ipc);
        assertTrue(web.getJavascriptInterface("CaltalorAudio") instanceof CaltalorAudioCapture);
        assertTrue(web.getJavascriptInterface("CaltalorNative") instanceof MainActivity.CaltalorNative);
        assertTrue(web.getDownloadListener() instanceof DownloadStartListener);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
