/*
 * Starts MainActivity, the overlay service and the dream service under Robolectric with native
 * graphics, and prints what each exposes. For the activity that is the web view's label, the
 * loaded URL and the class behind each of its three JavaScript interfaces. For the overlay it is
 * the position and the menu entries after a click. The overlay and the dream face are then drawn
 * to PNG files under target/ by the shared save helper.
 */
package online.caltalor.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app the way Android does, prints what it shows and saves pictures under target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("Web view '" + activity.webView.label + "' shows " + web.getLastLoadedUrl());
        for (String name : new String[]{"ipc", "CaltalorAudio", "CaltalorNative"}) {
            System.out.println("  JavaScript interface " + name + ": " + web.getJavascriptInterface(name).getClass().getSimpleName());
        }

        // Starts the service with flags 0 and start id 1.
        CaltalorOverlayService overlay = Robolectric.buildService(CaltalorOverlayService.class).create().startCommand(0, 1).get();
        // The click opens the menu. The loop below casts every child to TextView, so a child of
        // any other type would fail with ClassCastException.
        overlay.root.performClick();
        System.out.println("Overlay at " + overlay.position.x + "," + overlay.position.y + " with its menu open:");
        for (int i = 0; i < overlay.root.getChildCount(); i++) {
            System.out.println("  " + ((TextView) overlay.root.getChildAt(i)).getText());
        }
        // UNSPECIFIED with a width of 0 lets the overlay take its own natural size.
        save(overlay.root, View.MeasureSpec.UNSPECIFIED, 0, "target/overlay.png");

        CaltalorDreamService dream = Robolectric.buildService(CaltalorDreamService.class).create().get();
        // EXACTLY with 1080 fixes the size at 1080x1920.
        save(new CaltalorDreamService.Face(dream), View.MeasureSpec.EXACTLY, 1080, "target/dream.png");
    }

    private static void save(View view, int mode, int width, String file) throws IOException {
        // The height is width * 16 / 9 using integer math, for example 1080 gives 1920.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(width * 16 / 9, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // Bitmap.createBitmap throws if either measured size is 0, so the view must lay out to a
        // nonzero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist. Try-with-resources closes
        // the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file + " (" + view.getWidth() + "x" + view.getHeight() + ")");
    }
}
