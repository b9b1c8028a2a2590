/*
 * Robolectric tests for the floating overlay button service. They check that the page can turn the
 * overlay on once overlay permission exists, and off again. They check that drags move the button
 * and are clamped at the screen edges, and that a tap opens a menu whose entries hide the button,
 * list today's agenda, open a voice popup or stop the service. Touches are sent as synthetic
 * MotionEvents to the overlay's root view. The assertions read its position, menuOpen and hidden
 * fields directly.
 */
package online.caltalor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    private static CaltalorOverlayService startOverlay() {
        // Created and started with flags 0 and start id 1, without an intent.
        return Robolectric.buildService(CaltalorOverlayService.class).create().startCommand(0, 1).get();
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void tap(CaltalorOverlayService overlay) {
        // A down and an up at the same point, with no move in between, counts as a tap.
        touch(overlay.root, MotionEvent.ACTION_DOWN, 500, 500);
        touch(overlay.root, MotionEvent.ACTION_UP, 500, 500);
    }

    /** Opens the menu and presses the button with this label. */
    private static void choose(CaltalorOverlayService overlay, String label) {
        tap(overlay);
        // Each child is cast to TextView, so every view in the open menu must be one. Every child
        // whose text matches the label is clicked.
        for (int i = 0; i < overlay.root.getChildCount(); i++) {
            if (label.equals(((TextView) overlay.root.getChildAt(i)).getText().toString())) {
                overlay.root.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void thePageTurnsTheOverlayOnOnceAllowedAndOff() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainActivity.CaltalorNative page = (MainActivity.CaltalorNative) shadowOf(activity.webView).getJavascriptInterface("CaltalorNative");
        // Overlay permission has not been granted yet, so the page's request opens the system
        // permission screen and starts no service.
        page.setOverlay(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming makes the activity check again; permission is now granted, so it
        // starts the overlay service.
        controller.pause().resume();
        Intent started = shadowOf(activity).getNextStartedService();
        // Builds the service from the intent the activity actually started.
        CaltalorOverlayService overlay = Robolectric.buildService(CaltalorOverlayService.class, started).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        // The service has added its root view to the window manager.
        assertTrue(windows.getViews().contains(overlay.root));

        page.setOverlay(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CaltalorOverlayService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dragsMoveTheButtonAndStopAtTheEdge() {
        CaltalorOverlayService overlay = startOverlay();
        int x = overlay.position.x;
        int y = overlay.position.y;
        touch(overlay.root, MotionEvent.ACTION_DOWN, 500, 500);
        // Moves the finger left by dp(8)+20 and down by 30.
        touch(overlay.root, MotionEvent.ACTION_MOVE, 500 - overlay.dp(8) - 20, 530);
        touch(overlay.root, MotionEvent.ACTION_UP, 500 - overlay.dp(8) - 20, 530);
        // The button moves by the same amount as the finger.
        assertEquals(x - overlay.dp(8) - 20, overlay.position.x);
        assertEquals(y + 30, overlay.position.y);
        // A gesture that moved this far counts as a drag, so the menu stays shut.
        assertFalse(overlay.menuOpen);

        touch(overlay.root, MotionEvent.ACTION_DOWN, 500, 500);
        // A far move is clamped: x stops at the screen width minus dp(44), and y stops at 0.
        touch(overlay.root, MotionEvent.ACTION_MOVE, 50_000, -50_000);
        assertEquals(overlay.getResources().getDisplayMetrics().widthPixels - overlay.dp(44), overlay.position.x);
        assertEquals(0, overlay.position.y);
    }

    @Test
    public void aTapOpensTheMenuAndHideTucksTheButtonAway() {
        CaltalorOverlayService overlay = startOverlay();
        int x = overlay.position.x;
        tap(overlay);
        assertTrue(overlay.menuOpen);
        // Closed, the root has one child; opening the menu adds six more.
        assertEquals(7, overlay.root.getChildCount());
        tap(overlay);
        assertEquals(1, overlay.root.getChildCount());

        choose(overlay, "Sembunyikan");
        assertTrue(overlay.hidden);
        // Hiding parks the button at width minus dp(44), the same right-hand limit that drags stop
        // at.
        assertEquals(overlay.getResources().getDisplayMetrics().widthPixels - overlay.dp(44), overlay.position.x);
        tap(overlay);
        assertFalse(overlay.hidden);
        // Tapping the hidden button puts it back where it was before hiding.
        assertEquals(x, overlay.position.x);
    }

    @Test
    public void theAgendaShowsOnlyTodaysItems() {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        CaltalorOverlayService overlay = startOverlay();
        choose(overlay, "Agenda");
        // Child 7 is the first view after the seven in the open menu. With no saved agenda, it
        // shows the placeholder.
        assertEquals("Belum ada jadwal", ((TextView) overlay.root.getChildAt(7)).getText().toString());
        // Closes the menu, so that choose reopens it with the new data.
        tap(overlay);
        // Writes straight into the "caltalor-display" preferences; commit makes the write finish
        // before the next step.
        overlay.getSharedPreferences("caltalor-display", Context.MODE_PRIVATE).edit().putString("agenda",
                "[{\"date\":\"" + today + "\",\"time\":\"09:00\",\"title\":\"Rapat\"},{\"date\":\"2001-01-01\",\"time\":\"10:00\",\"title\":\"Lama\"}]").commit();
        choose(overlay, "Agenda");
        // Only today's item shows, formatted as the time, two spaces, then the title.
        assertEquals("09:00  Rapat", ((TextView) overlay.root.getChildAt(7)).getText().toString());
    }

    @Test
    public void voiceOpensThePopupAndCloseStopsTheService() {
        CaltalorOverlayService overlay = startOverlay();
        choose(overlay, "Bicara");
        // Voice opens MainActivity as a popup, marked by the caltalor-popup and caltalor-action
        // extras.
        Intent popup = shadowOf(overlay).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), popup.getComponent().getClassName());
        assertTrue(popup.getBooleanExtra("caltalor-popup", false));
        assertEquals("voice", popup.getStringExtra("caltalor-action"));
        // Choosing an entry also closes the menu.
        assertFalse(overlay.menuOpen);

        choose(overlay, "Tutup");
        assertTrue(shadowOf(overlay).isStoppedBySelf());
    }
}
