/*
 * Robolectric tests for the screensaver face: the page saves display settings as JSON through the
 * CaltalorNative interface, and a freshly created dream service draws a Face onto a Drawing.
 * Drawing renders into a real bitmap and also records every text and circle drawn. This lets the
 * tests check the background pixel, the clock style, the calendar month and today's agenda
 * entries. A last test covers opening the system screensaver settings, and the error event the
 * page receives when no activity can handle them.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode renders into real bitmaps, so getPixel returns the colour that was actually
 * drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamTest {

    private MainActivity activity;
    private MainActivity.CaltalorNative page;

    /** A canvas over real pixels that also lists the texts and circles drawn on it. */
    static final class Drawing extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        /**
         * Number of drawCircle calls; the analog clock test expects exactly one.
         */
        int circles;

        Drawing(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles++;
            super.drawCircle(cx, cy, radius, paint);
        }
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = (MainActivity.CaltalorNative) shadowOf(activity.webView).getJavascriptInterface("CaltalorNative");
    }

    private Drawing face(String display, int width, int height) {
        // The settings go in as a JSON string through the same interface the page uses. The idle
        // then runs whatever that call posted to the main thread, before the dream service is
        // created.
        page.saveDisplay(display);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call creates a new dream service after the save, so the face is built from the
        // latest settings.
        CaltalorDreamService dream = Robolectric.buildService(CaltalorDreamService.class).create().get();
        CaltalorDreamService.Face face = new CaltalorDreamService.Face(dream);
        // Laying out at the requested size gives the face its bounds before it draws.
        face.layout(0, 0, width, height);
        Drawing drawing = new Drawing(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        face.draw(drawing);
        return drawing;
    }

    @Test
    public void theSavedThemeAndDigitalClockShowOnPhoneAndTablet() {
        // Formatted with the same pattern and locale that the drawn clock text is compared
        // against.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        // A portrait phone size and a landscape tablet size.
        for (int[] size : new int[][]{{1080, 1920}, {2560, 1600}}) {
            Drawing drawing = face("{\"theme\":\"forest\"}", size[0], size[1]);
            assertEquals(Color.parseColor("#10221c"), drawing.bitmap.getPixel(1, 1));
            assertTrue(drawing.texts.contains(time));
            // No circles: the digital clock draws no dial.
            assertEquals(0, drawing.circles);
        }
        // An unrecognised theme name still yields a background, just a different colour from
        // forest.
        assertEquals(Color.parseColor("#091c38"), face("{\"theme\":\"other\"}", 1080, 1920).bitmap.getPixel(1, 1));
    }

    @Test
    public void anAnalogClockDrawsADialInsteadOfDigits() {
        Drawing drawing = face("{\"clock\":\"analog\"}", 1080, 1920);
        assertEquals(1, drawing.circles);
        assertFalse(drawing.texts.contains(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date())));
    }

    @Test
    public void theCalendarLayoutDrawsTheMonth() {
        List<String> texts = face("{\"layout\":\"calendar\"}", 1080, 1920).texts;
        // Weekday initials, plus the 1st, 15th and 28th days, which every month contains.
        assertTrue(texts.containsAll(List.of("S", "R", "K", "J", "M", "1", "15", "28")));
    }

    @Test
    public void theAgendaLayoutDrawsTodaysItemsOnly() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Two items are dated today and one is dated 2001; only today's two may be drawn.
        List<String> texts = face("{\"layout\":\"agenda\",\"agenda\":[{\"date\":\"" + today + "\",\"time\":\"09:00\",\"title\":\"Rapat\"},"
                + "{\"date\":\"" + today + "\",\"time\":\"13:00\",\"title\":\"Makan siang bersama seluruh tim penjualan\"},"
                + "{\"date\":\"2001-01-01\",\"time\":\"10:00\",\"title\":\"Lama\"}]}", 1080, 1920).texts;
        assertTrue(texts.contains("09:00  Rapat"));
        // Each line is the time, two spaces, then the title. The long title is cut to its first 29
        // characters.
        assertTrue(texts.contains("13:00  Makan siang bersama seluruh t"));
        assertFalse(texts.contains("Belum ada jadwal"));
        assertFalse(texts.contains("10:00  Lama"));

        // An agenda given as a malformed JSON string, and one given as an empty array, both fall
        // back to the empty-agenda text.
        assertTrue(face("{\"agenda\":\"[{\"}", 1080, 1920).texts.contains("Belum ada jadwal"));
        assertTrue(face("{\"agenda\":[]}", 1080, 1920).texts.contains("Belum ada jadwal"));
    }

    @Test
    public void thePageOpensTheScreensaverSettingsOrHearsWhyNot() {
        // With activity checking on, starting an intent that nothing resolves throws. So the first
        // call takes the error path and sends display-error to the page.
        shadowOf(activity.getApplication()).checkActivities(true);
        page.openScreenSaverSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("caltalor:display-error {\"message\":\"Pengaturan screen saver tidak tersedia di perangkat ini.\"}"),
                PageRecorder.of(activity).events());

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "DreamSettings";
        // Registering a resolver for DREAM_SETTINGS lets the second call start the settings
        // screen.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.settings.DREAM_SETTINGS"), settings);
        page.openScreenSaverSettings();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.DREAM_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
