/*
 * Runs a floating round "Cal" button in a system overlay window that can be dragged, tapped to
 * toggle a menu of actions, and can show today's agenda. onCreate builds the window parameters and
 * the root layout, then attaches the drag listener and the tap handler. refreshOverlay rebuilds
 * every child view from three flags (menuOpen, hidden and agendaRequested), then clamps and
 * applies the position. The listeners get this service, so they can change those flags and the
 * position and then call refreshOverlay. The view must be added to the window manager before any
 * updateViewLayout call.
 */
package online.caltalor.app;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import runtime.BooleanHolder;
import runtime.FloatHolder;
import runtime.IntHolder;

/**
 * The floating button over other apps: drag it, tap it for its menu, or hide it at the edge.
 */
public final class CaltalorOverlayService extends Service {

    /**
     * The listeners that receive this service can reach these public fields; refreshOverlay reads
     * the flags each time it rebuilds.
     */
    public boolean menuOpen;
    public boolean hidden;
    public boolean agendaRequested;
    public WindowManager.LayoutParams position;
    public WindowManager manager;
    public LinearLayout root;

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means no client can bind; the service only runs when started, as
        // MainActivity.startOverlay does.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and TRANSLUCENT lets the
        // oval's corners show through.
        position = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, which
        // clampPosition bounds against the screen size.
        position.gravity = Gravity.TOP | Gravity.START;
        // For example, a screen 1080 px wide at density 3 gives 1080 - 216 = 864.
        position.x = restingX();
        position.y = dp(160);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Each drag listener gets its own fresh holders, so drag state lives only inside that
        // listener.
        root.setOnTouchListener(new OverlayDragListener(new FloatHolder(), new FloatHolder(), new IntHolder(), this,
                new IntHolder(), new BooleanHolder(), root));
        // A tap on a hidden button only brings it back to the resting x and leaves the menu as it
        // was. Otherwise the tap toggles the menu, and closing it also clears agendaRequested, so
        // the agenda never shows without the menu.
        root.setOnClickListener(view -> {
            if (hidden) {
                hidden = false;
                position.x = restingX();
            } else {
                menuOpen = !menuOpen;
                agendaRequested = agendaRequested && menuOpen;
            }
            refreshOverlay();
        });
        // The view has to be attached before refreshOverlay, because refreshOverlay ends in
        // updateViewLayout.
        manager.addView(root, position);
        refreshOverlay();
    }

    @Override
    public void onDestroy() {
        // Without this, the overlay window would stay on screen after the service stops.
        manager.removeView(root);
        super.onDestroy();
    }

    public int dp(int value) {
        // Converts dp to pixels with rounding; for example, 56 dp at density 2.625 is 147 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Where the button rests on the right side of the screen. */
    private int restingX() {
        // 72 dp in from the right edge leaves a 16 dp margin beside the 56 dp button.
        return getResources().getDisplayMetrics().widthPixels - dp(72);
    }

    public void refreshOverlay() {
        // Views and their listeners are rebuilt from scratch on every call, so the flags are the
        // only state that carries over.
        root.removeAllViews();
        TextView button = new TextView(this);
        button.setText("Cal");
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#1565c0"));
        button.setBackground(circle);
        root.addView(button, new LinearLayout.LayoutParams(dp(56), dp(56)));
        if (menuOpen) {
            // The first string of each pair is the id handed to OverlayActionListener; the second
            // is the label shown.
            String[][] actions = {{"voice", "Bicara"}, {"photo", "Galeri"}, {"camera", "Kamera"},
                    {"agenda", "Agenda"}, {"hide", "Sembunyikan"}, {"close", "Tutup"}};
            for (String[] action : actions) {
                Button item = new Button(this);
                item.setText(action[1]);
                item.setOnClickListener(new OverlayActionListener(action[0], this, item));
                root.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        if (agendaRequested) {
            TextView agenda = new TextView(this);
            agenda.setText(todayAgenda());
            agenda.setTextColor(Color.WHITE);
            agenda.setBackgroundColor(Color.parseColor("#091c38"));
            root.addView(agenda);
        }
        // The position is clamped before it is applied, so a stored x or y that is off screen
        // never reaches the window manager.
        clampPosition();
        manager.updateViewLayout(root, position);
    }

    /** Today's items of the agenda that the page saved, at most four. */
    private String todayAgenda() {
        StringBuilder text = new StringBuilder();
        try {
            // Reads the "agenda" value that MainActivity.saveDisplay stores as JSON text; a
            // missing key reads as an empty array.
            JSONArray items = new JSONArray(getSharedPreferences("caltalor-display", MODE_PRIVATE).getString("agenda", "[]"));
            // Locale.US keeps the digits ASCII, so the string matches the "yyyy-MM-dd" dates in
            // the items.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            // shown counts only the matching items, so the loop stops after four matches even if
            // more of today's items follow.
            for (int index = 0, shown = 0; index < items.length() && shown < 4; index++) {
                JSONObject item = items.optJSONObject(index);
                // An entry that is not an object gives null, and an item without a date gives "",
                // which never equals today, so both are skipped.
                if (item != null && today.equals(item.optString("date"))) {
                    // A newline goes before every line except the first; each line is the time,
                    // two spaces, then the title.
                    text.append(shown++ == 0 ? "" : "\n").append(item.optString("time")).append("  ").append(item.optString("title"));
                }
            }
        } catch (Exception malformed) {
            // A malformed agenda shows as an empty one.
        }
        return text.length() == 0 ? "Belum ada jadwal" : text.toString();
    }

    /** Keeps the button on the screen; the hidden position at the right edge is allowed. */
    public void clampPosition() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // x is bounded to width - 44 dp; with width 1080 at density 3 the maximum is 948, so an x
        // of 1000 becomes 948 and a negative x becomes 0.
        position.x = Math.max(0, Math.min(position.x, metrics.widthPixels - dp(44)));
        position.y = Math.max(0, Math.min(position.y, metrics.heightPixels - dp(56)));
    }
}
