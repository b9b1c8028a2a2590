/*
 * Draws a screensaver on a custom view: a simple face, a digital or analog clock, the date, and
 * optionally a month grid or today's agenda. Every choice comes from the caltalor-display shared
 * preferences, read again on each draw, so changes appear at the next redraw. The ticker
 * invalidates the view every 30 seconds between dreaming start and stop. Tapping the face ends the
 * dream.
 */
package online.caltalor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tuples.ValuePair;

/** Fullscreen screensaver: a face, the clock and an optional calendar or agenda. */
public final class CaltalorDreamService extends DreamService {
  public final Handler handler = new Handler(Looper.getMainLooper());
  public View face;
  public final Runnable ticker = new Runnable() {
    @Override public void run() {
      if (face != null) face.invalidate();
      // Reposting itself forms a 30-second redraw loop that only onDreamingStopped breaks.
      handler.postDelayed(this, 30_000);
    }
  };

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();
    setInteractive(true);
    setFullscreen(true);
    setScreenBright(false);
    View v = new Face(this);
    v.setContentDescription("Jam dan Caltalor. Ketuk untuk bicara.");
    v.setFocusable(true);
    // A tap ends the dream through finish().
    v.setOnClickListener(v2 -> CaltalorDreamService.this.finish());
    face = v;
    setContentView(v);
  }

  @Override public void onDreamingStarted() {
    super.onDreamingStarted();
    handler.post(ticker);
  }

  @Override public void onDreamingStopped() {
    // Removing the ticker first stops further invalidations once dreaming has stopped.
    handler.removeCallbacks(ticker);
    super.onDreamingStopped();
  }

  public static final class Face extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Face(CaltalorDreamService service) { super(service); }

    @Override public void onDraw(Canvas canvas) {
      SharedPreferences prefs = getContext().getSharedPreferences("caltalor-display", Context.MODE_PRIVATE);
      String theme = prefs.getString("theme", "caltalor");
      // Unknown or null themes fall back to the default pair. first is the background colour and
      // second the foreground.
      ValuePair colors = switch (theme == null ? "" : theme) {
        case "night" -> new ValuePair("#080b16", "#bbc9ef");
        case "warm" -> new ValuePair("#211a12", "#ffd699");
        case "violet" -> new ValuePair("#201730", "#d6baff");
        case "forest" -> new ValuePair("#10221c", "#a2e4bd");
        case "mono" -> new ValuePair("#111111", "#eeeeee");
        default -> new ValuePair("#091c38", "#96c7ff");
      };
      canvas.drawColor(Color.parseColor((String) colors.first));
      float w = getWidth(), h = getHeight();
      boolean landscape = w > h;
      // Face size is limited by both axes. For example, portrait 1080x1920 gives min(702, 672) =
      // 672.
      float unit = Math.min(landscape ? w * .40f : w * .65f,
        landscape ? h * .60f : h * .35f);
      // The face moves by a few pixels every minute.
      float shift = (float) ((System.currentTimeMillis() / 60_000) % 5 - 2) * 3f;
      // The shift steps through -6, -3, 0, 3 and 6 px on both axes. Landscape centres the face in
      // the left quarter, portrait in the upper part.
      float cx = (landscape ? w * .25f : w * .5f) + shift;
      float cy = (landscape ? h * .48f : h * .23f) + shift;
      paint.setColor(Color.parseColor((String) colors.second));
      paint.setStyle(Paint.Style.FILL);
      float eye = unit * .14f;
      float gap = unit * .24f;
      canvas.drawRoundRect(cx - gap - eye, cy - eye, cx - gap + eye, cy + eye, eye * .6f, eye * .6f, paint);
      canvas.drawRoundRect(cx + gap - eye, cy - eye, cx + gap + eye, cy + eye, eye * .6f, eye * .6f, paint);
      // Sweeping 0 to 180 degrees clockwise from the right edge covers the lower half of the oval,
      // a mouth below the eyes.
      canvas.drawArc(cx - unit * .18f, cy + unit * .12f, cx + unit * .18f, cy + unit * .36f, 0, 180, false, paint);

      float clockX = landscape ? w * .74f : w * .5f;
      float clockY = (landscape ? .22f : .52f) * h;
      float cardW = w * (landscape ? .42f : .86f);
      float small = Math.min(cardW * .055f, h * .047f);
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(Math.min(cardW * .23f, h * .18f));
      if ("analog".equals(prefs.getString("clock", "digital"))) {
        float radius = Math.min(cardW * .18f, h * .12f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        float dialY = clockY - radius * .3f;
        canvas.drawCircle(clockX, dialY, radius, paint);
        Calendar now = Calendar.getInstance();
        // Hour-hand angle from 12 o'clock is 30 degrees per hour plus half a degree per minute.
        // For example, 3:30 gives 90 + 15 = 105.
        float degrees = now.get(Calendar.HOUR) * 30f + now.get(Calendar.MINUTE) * .5f;
        for (ValuePair hand : Arrays.asList(new ValuePair(degrees, radius * .5f), new ValuePair(now.get(Calendar.MINUTE) * 6f, radius * .8f))) {
          float rotation = ((Number) hand.first).floatValue();
          float length = ((Number) hand.second).floatValue();
          // Subtracting 90 turns the canvas's rightward zero into straight up, so 0 degrees points
          // at 12.
          double radians = Math.toRadians(rotation - 90);
          canvas.drawLine(clockX, dialY, clockX + (float) (Math.cos(radians) * length), dialY + (float) (Math.sin(radians) * length), paint);
        }
        // Restores FILL so the text drawn afterwards is filled.
        paint.setStyle(Paint.Style.FILL);
      } else {
        canvas.drawText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), clockX, clockY, paint);
      }
      paint.setTextSize(small);
      // The date uses the Indonesian locale, while the digital clock uses the device default.
      String date = new SimpleDateFormat("EEE, d MMM", new Locale("id", "ID")).format(new Date());
      float row = h * .085f;
      canvas.drawText(date, clockX, clockY + row, paint);

      // Start height for the optional section, below the date row.
      float y = h * .17f + clockY;
      String mode = prefs.getString("layout", "clock");
      // Any other layout value, including the default "clock", draws nothing further.
      switch (mode == null ? "" : mode) {
        case "calendar" -> {
          Calendar cal = Calendar.getInstance();
          int today = cal.get(Calendar.DAY_OF_MONTH);
          int length = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
          cal.set(Calendar.DAY_OF_MONTH, 1);
          // Column of the first day of the month in a week that starts on Monday.
          int first = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
          float cell = Math.min(cardW / 7, row);
          // Shifting three cells left centres the middle column on clockX, because text is
          // centre-aligned.
          float originX = clockX - cell * 3;
          int index = 0;
          for (String label : Arrays.asList("S", "S", "R", "K", "J", "S", "M")) {
            canvas.drawText(label, originX + index++ * cell, y, paint);
          }
          for (int day = 1; day <= length; day++) {
            int slot = first + day - 1;
            float px = originX + (slot % 7) * cell;
            // Row 0 holds the labels, so days start one cell lower. For example, a month starting
            // Wednesday (first = 2) puts day 10 in slot 11: column 4 of the second day row.
            float py = y + cell * (slot / 7 + 1);
            paint.setFakeBoldText(day == today);
            canvas.drawText(String.valueOf(day), px, py, paint);
          }
          // Bold is cleared so the next frame's clock and date text start in normal weight.
          paint.setFakeBoldText(false);
        }
        case "agenda" -> {
          JSONArray json = new JSONArray();
          // A parse failure keeps the empty array, which leads to the no-schedule message.
          try { json = new JSONArray(prefs.getString("agenda", "[]")); } catch (Exception ignored) {}
          // Locale.US keeps the yyyy-MM-dd string compared with each item's date in ASCII digits.
          String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
          int shown = 0;
          for (int index = 0; index < json.length(); index++) {
            JSONObject item = json.optJSONObject(index);
            // Matches after the fourth are skipped rather than ending the loop, and shown counts
            // only drawn items.
            if (item == null || !today.equals(item.optString("date")) || shown >= 4) continue;
            // %.36s cuts the line to 36 characters; rows step down by 9% of the height.
            canvas.drawText(String.format("%.36s",
              item.optString("time") + "  " + item.optString("title")), clockX, shown * h * .09f + y, paint);
            shown++;
          }
          if (shown == 0) canvas.drawText("Belum ada jadwal", clockX, y, paint);
        }
      }
    }
  }
}
