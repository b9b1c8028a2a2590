/*
 * Bridges microphone capture and audio cues between the WebView's JavaScript and native code. The
 * JavaScript-facing methods start, stop and abort do not act on the calling thread; each posts a
 * runnable to the UI thread instead. Recorded audio goes back as events. flushSegment
 * base64-encodes the buffered bytes and posts a DispatchEventRunnable tagged with the request id.
 * It drops segments whose session id no longer matches the volatile sessionId. playBeep is a
 * standalone static cue that uses none of this state.
 */
package online.caltalor.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONException;
import org.json.JSONObject;

import runtime.BooleanHolder;
import runtime.LongHolder;

/** Microphone capture exposed to JavaScript; recorded audio is sent back as events. */
public final class CaltalorAudioCapture {
  public final MainActivity activity;
  public final BiConsumer<String, JSONObject> bridge;
  public final ExecutorService executor;
  public CaptureRequest request;
  /**
   * Volatile because these flags are read and written from more than one thread.
   */
  public volatile boolean capturing;
  /**
   * flushSegment compares this with the id it was given, so a segment recorded under a session
   * that has since been replaced is discarded.
   */
  public volatile int sessionId;

  public CaltalorAudioCapture(MainActivity activity, BiConsumer<String, JSONObject> bridge) {
    this.activity = activity;
    this.bridge = bridge;
    // A single worker thread, so tasks submitted here run one at a time in submission order.
    this.executor = Executors.newSingleThreadExecutor();
  }

  @JavascriptInterface
  public void start(String requestId, boolean continuous, boolean hold) {
    activity.runOnUiThread(new StartRunnable(this, requestId, continuous, hold));
  }

  @JavascriptInterface
  public void stop() {
    // stop and abort differ only in the code passed to ControlRunnable: 1 here, 0 for abort.
    activity.runOnUiThread(new ControlRunnable(1, this));
  }

  @JavascriptInterface
  public void abort() {
    activity.runOnUiThread(new ControlRunnable(0, this));
  }

  /** Plays a short 1800 Hz tone that fades out exponentially. */
  public static void playBeep() {
    try {
      int rate = 22050;
      // 441 samples at 22050 Hz last 20 ms. The envelope exp(-i/65) falls to about 0.1% by the
      // last sample, so the peak of 5500 ends near 6.
      int length = 441;
      short[] pcm = new short[length];
      for (int i = 0; i < length; i++) {
        pcm[i] = (short) (Math.sin(i * 2.0 * Math.PI * 1800 / rate) * Math.exp(-i / 65.0) * 5500);
      }
      AudioTrack track = new AudioTrack.Builder()
          .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
          .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
          .setBufferSizeInBytes(length * 2).setTransferMode(AudioTrack.MODE_STATIC)
          .build();
      track.write(pcm, 0, pcm.length);
      track.play();
      // After 100 ms, longer than the 20 ms clip, the track is handed to a ControlRunnable with
      // code 2. Any exception while building or playing the track is swallowed.
      new Handler(Looper.getMainLooper()).postDelayed(new ControlRunnable(2, track), 100L);
    } catch (Exception unused) {
    }
  }

  public static void dispatchEvent(CaltalorAudioCapture captureVar, String name, String requestId) {
    // The event carries an empty JSON object.
    JSONObject json = new JSONObject();
    captureVar.activity.runOnUiThread(new DispatchEventRunnable(captureVar, name, json, requestId));
  }

  /**
   * Sends the buffered audio as a segment event when speech was detected and the session
   * is still current, then starts a new segment.
   */
  public static final void flushSegment(
      BooleanHolder validBooleanHolder,
      ByteArrayOutputStream segmentStream,
      CaltalorAudioCapture captureVar,
      int idLocal,
      String requestIdLocal,
      LongHolder segmentMillisContext
  ) throws JSONException {
    int needSize = 9600;
    // Sends only when speech was flagged, more than 9600 bytes are buffered and the session is
    // unchanged. For example, exactly 9600 bytes is not sent.
    if (validBooleanHolder.value && segmentStream.size() > needSize && captureVar.sessionId == idLocal) {
      byte[] data = segmentStream.toByteArray();
      // NO_WRAP keeps the base64 text on one line with no newline characters.
      String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);
      JSONObject json = new JSONObject().put("data", base64Data);
      captureVar.activity.runOnUiThread(
          new DispatchEventRunnable(captureVar, "caltalor:audio-segment", json, requestIdLocal));
    }
    // Runs whether or not a segment was sent, so short or stale audio is discarded and the next
    // segment's start time becomes now.
    segmentStream.reset();
    validBooleanHolder.value = false;
    segmentMillisContext.value = System.currentTimeMillis();
  }

  public static final class CaptureRequest {
    public final String requestId;
    public final boolean continuous;
    public final boolean hold;

    public CaptureRequest(String requestId, boolean continuous, boolean hold) {
      this.requestId = requestId;
      this.continuous = continuous;
      this.hold = hold;
    }

    @Override
    public boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof CaptureRequest)) return false;
      CaptureRequest that = (CaptureRequest) other;
      if (!Objects.equals(this.requestId, that.requestId)) return false;
      if (this.continuous != that.continuous) return false;
      if (this.hold != that.hold) return false;
      return true;
    }

    @Override
    public int hashCode() {
      int result = requestId.hashCode();
      result = 31 * result + Boolean.hashCode(this.continuous);
      result = 31 * result + Boolean.hashCode(this.hold);
      return result;
    }

    @Override
    public String toString() {
      return "CaptureRequest(id=" + requestId + ", continuous=" + this.continuous + ", hold=" + this.hold + ")";
    }
  }
}
