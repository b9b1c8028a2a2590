/*
 * Hosts the web page that the local core serves and wires native services to it: text to speech,
 * speech recognition, audio capture, downloads, shared images, display settings and the overlay.
 * The page calls in through three JavaScript interfaces, and most calls are posted as tasks to the
 * UI thread. Results go back to the page as window CustomEvents built in dispatchEvent. Intents
 * from sharing and from the overlay are handled both at launch and on onNewIntent. One permission
 * result serves both a pending voice request and a pending capture request.
 */
package online.caltalor.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tuples.ValuePair;

/**
 * The app's one activity: a web view showing the page that the Rust core serves, with the native
 * services the page reaches through its JavaScript interfaces.
 */
public class MainActivity extends Activity {

    /** The readiness script of the polls: "true" once the page has run its scripts. */
    public static final String READY_SCRIPT = "document.readyState === 'complete'";

    /**
     * StartRunnable asks for the microphone with this code, and onRequestPermissionsResult ignores
     * any other code.
     */
    public final int audioPermissionRequestCode = 2050;

    public RustWebView webView;
    public CaltalorAudioCapture audioCapture;
    public TextToSpeech textToSpeech;
    public boolean ttsInitialized;
    public boolean ttsAvailable;
    /**
     * speak keeps text and id here until ttsInitialized is true; only one pair is held, so a later
     * call before that replaces an earlier one.
     */
    public ValuePair pendingSpeech;
    public String currentSpeechId;
    public SpeechRecognizer speechRecognizer;
    public boolean listening;
    public String speechLanguage;
    public boolean popupActive;
    public boolean keepScreenOn;
    public boolean overlayRequested;
    /**
     * Read when the result for request 2052 arrives.
     */
    public Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new RustWebView(this, "main", 1);
        // The same client instance is also handed to Ipc below.
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        // The capture's bridge is dispatchEvent, so its events reach the page as CustomEvents.
        audioCapture = new CaltalorAudioCapture(this, this::dispatchEvent);
        // These three names are the globals through which the page reaches the bridges.
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        webView.addJavascriptInterface(audioCapture, "CaltalorAudio");
        webView.addJavascriptInterface(new CaltalorNative(), "CaltalorNative");
        webView.setDownloadListener(new DownloadStartListener(this));
        setContentView(webView);
        textToSpeech = new TextToSpeech(this, new TtsInitListener(this));
        // Progress callbacks may arrive off the UI thread, so each one is posted to the UI thread.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                runOnUiThread(new SpeechStateTask(utteranceId, MainActivity.this, "start"));
            }

            @Override
            public void onDone(String utteranceId) {
                runOnUiThread(new SpeechStateTask(utteranceId, MainActivity.this, "done"));
            }

            @Override
            public void onError(String utteranceId) {
                runOnUiThread(new SpeechStateTask(utteranceId, MainActivity.this, "error"));
            }
        });
        webView.loadUrl("http://tauri.localhost/");
        // The launching intent is handled too, so a share or an overlay action that starts the app
        // is not lost.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** Shared content goes to the page; the overlay's extras open the popup and run its action. */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // Text takes precedence over a stream, e.g. {"text":"hello"}; with neither there is no
            // payload and nothing is posted.
            String payload = text != null ? new JSONObject(Map.of("text", text)).toString()
                    : stream != null ? imagePayload(stream, intent.getType()) : null;
            if (payload != null) {
                getWindow().getDecorView().post(new MainActivityActionTask(this, payload, 0));
            }
        }
        if (intent.getBooleanExtra("caltalor-popup", false)) {
            popupActive = true;
            // The popup covers the bottom 60% of the screen, e.g. 1440 px of a 2400 px tall
            // display.
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (getResources().getDisplayMetrics().heightPixels * .6f));
            getWindow().setGravity(Gravity.BOTTOM);
            getWindow().getDecorView().post(new SpeechStopTask(this, 0));
        }
        String action = intent.getStringExtra("caltalor-action");
        if (action != null) {
            getWindow().getDecorView().post(new MainActivityActionTask(action, this));
        }
    }

    /** The image as the page takes it: its type and its bytes in base64, or null when unreadable. */
    public String imagePayload(Uri uri, String type) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            // NO_WRAP keeps the base64 on one line, with no newline characters inside the JSON
            // string.
            return new JSONObject().put("type", type)
                    .put("data", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).toString();
        } catch (IOException | JSONException unreadable) {
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks send nothing to the page.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 2051 takes the picked URI from the result; 2052 uses cameraUri; any other code gives
        // null and nothing is sent.
        Uri uri = requestCode == 2051 && data != null ? data.getData() : requestCode == 2052 ? cameraUri : null;
        String payload = uri == null ? null : imagePayload(uri, getContentResolver().getType(uri));
        if (payload != null) {
            dispatchNativeShare(0, payload);
        }
    }

    public void dispatchNativeShare(int attempt, String payload) {
        // The readiness check goes to NativeShareCallback, and RetryPayloadTask is posted only
        // while no web view exists and attempt is below 120.
        poll(new NativeShareCallback(webView, payload, attempt, this), attempt, 120, new RetryPayloadTask(this, payload, attempt, 0));
    }

    public void notifyPopupActive(int attempt) {
        // The same poll with a limit of 40 attempts; JsResultCallback mode 0 receives the
        // readiness result.
        poll(new JsResultCallback(this, attempt, 0), attempt, 40, new MainActivityDelayedTask(this, attempt, 1));
    }

    public void triggerQuickVoice(int attempt) {
        poll(new JsResultCallback(this, attempt, 1), attempt, 40, new MainActivityDelayedTask(this, attempt, 2));
    }

    /** Asks the page whether it is ready; without the web view yet, retries in 250 ms while attempts remain. */
    private void poll(ValueCallback<String> callback, int attempt, int attempts, Runnable retry) {
        if (webView != null) {
            // The callback receives the script's result as a string, "true" or "false".
            webView.evaluateJavascript(READY_SCRIPT, callback);
        } else if (attempt < attempts) {
            getWindow().getDecorView().postDelayed(retry, 250L);
        }
    }

    public void dispatchEvent(String name, JSONObject detail) {
        // detail's toString is JSON, which also reads as a JavaScript object literal; name goes
        // between single quotes as given.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + name + "',{detail:" + detail + "}));", null);
    }

    public static void dispatchSimpleEvent(String name, MainActivity activity) {
        activity.dispatchEvent(name, new JSONObject());
    }

    public void startDownload(String url) {
        // The file name is guessed from the URL alone, and the file goes to the public Downloads
        // folder with a notification when it completes.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, null, null));
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
    }

    public void speak(String text, String id) {
        if (!ttsInitialized) {
            pendingSpeech = new ValuePair(text, id);
            return;
        }
        currentSpeechId = id;
        // QUEUE_FLUSH drops any utterance still playing; an unavailable engine or a failed speak
        // is reported through the same "error" path as an engine error.
        if (!ttsAvailable || textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
            new SpeechStateTask(id, this, "error").run();
        }
    }

    public void startListening() {
        // One recognizer is created lazily and reused, then destroyed in onDestroy.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new VoiceListener());
        }
        speechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, speechLanguage));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != audioPermissionRequestCode) {
            return;
        }
        // Only the first result is read, because both requests ask for a single permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (listening && granted) {
            startListening();
        } else if (listening) {
            listening = false;
            dispatchSimpleEvent("caltalor:native-voice-end", this);
        }
        // The stored request is cleared before the restart, so a later result cannot replay it.
        CaltalorAudioCapture.CaptureRequest request = audioCapture.request;
        audioCapture.request = null;
        if (request != null && granted) {
            new StartRunnable(audioCapture, request.requestId, request.continuous, request.hold).run();
        } else if (request != null) {
            // A denial is reported to the page as an audio error under the request's id.
            CaltalorAudioCapture.dispatchEvent(audioCapture, "caltalor:audio-error", request.requestId);
        }
    }

    public void applyKeepScreenOn() {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void startOverlay() {
        startService(new Intent(this, CaltalorOverlayService.class));
    }

    /** Stores the page's display settings where the screensaver and the overlay read them. */
    public void saveDisplay(String json) {
        try {
            JSONObject settings = new JSONObject(json);
            SharedPreferences.Editor editor = getSharedPreferences("caltalor-display", MODE_PRIVATE).edit();
            // Only these four keys are stored, each as a string; the agenda array becomes its JSON
            // text, which the overlay parses again.
            for (String key : new String[]{"theme", "clock", "layout", "agenda"}) {
                if (settings.has(key)) {
                    editor.putString(key, settings.get(key).toString());
                }
            }
            editor.apply();
        } catch (JSONException malformed) {
            // Settings the page cannot express as JSON are not saved.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a return from the overlay permission screen and starts the overlay once, if the
        // permission is now granted.
        if (overlayRequested && Settings.canDrawOverlays(this)) {
            overlayRequested = false;
            startOverlay();
        }
    }

    @Override
    public void onBackPressed() {
        // While the popup is shown, back runs the same task as closePopup instead of finishing.
        if (popupActive) {
            new SpeechStopTask(this, 2).run();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        textToSpeech.shutdown();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    /** Recognition results and errors go to the page, each followed by the end event. */
    final class VoiceListener implements RecognitionListener {

        @Override
        public void onResults(Bundle results) {
            // Only the first match is sent; an empty result sends no text event but still ends
            // listening.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                dispatchEvent("caltalor:native-voice", new JSONObject(Map.of("text", matches.get(0))));
            }
            endOfListening();
        }

        @Override
        public void onError(int error) {
            // The error is sent as the recognizer's numeric code.
            dispatchEvent("caltalor:native-voice", new JSONObject(Map.of("error", error)));
            endOfListening();
        }

        private void endOfListening() {
            listening = false;
            // Both the result path and the error path end with this event, so the page always
            // learns that listening stopped.
            dispatchSimpleEvent("caltalor:native-voice-end", MainActivity.this);
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }

    /** The page's bridge: each call only posts the matching task to the UI thread. */
    public final class CaltalorNative {

        @JavascriptInterface
        public void speak(String text, String id) {
            runOnUiThread(new SpeechStateTask(MainActivity.this, text, id));
        }

        @JavascriptInterface
        public void stopSpeaking() {
            runOnUiThread(new SpeechStopTask(MainActivity.this, 3));
        }

        @JavascriptInterface
        public void startListening(String language) {
            runOnUiThread(new MainActivityActionTask(MainActivity.this, language, 3));
        }

        @JavascriptInterface
        public void stopListening() {
            runOnUiThread(new SpeechStopTask(MainActivity.this, 4));
        }

        @JavascriptInterface
        public void cancelListening() {
            runOnUiThread(new SpeechStopTask(MainActivity.this, 5));
        }

        @JavascriptInterface
        public void download(String url) {
            runOnUiThread(new MainActivityActionTask(MainActivity.this, url, 2));
        }

        @JavascriptInterface
        public void setOverlay(boolean on) {
            runOnUiThread(new OverlayPermissionTask(on, MainActivity.this));
        }

        @JavascriptInterface
        public void setKeepScreenOn(boolean on) {
            // The same task class as setOverlay; the constructor's argument order decides which
            // setting it applies.
            runOnUiThread(new OverlayPermissionTask(MainActivity.this, on));
        }

        @JavascriptInterface
        public void closePopup() {
            runOnUiThread(new SpeechStopTask(MainActivity.this, 2));
        }

        @JavascriptInterface
        public void saveDisplay(String json) {
            runOnUiThread(() -> MainActivity.this.saveDisplay(json));
        }

        @JavascriptInterface
        public void openScreenSaverSettings() {
            runOnUiThread(new SpeechStopTask(MainActivity.this, 1));
        }
    }
}
