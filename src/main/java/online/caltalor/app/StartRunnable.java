/*
 * Starts a microphone session when the permission is held, or stores the request and asks for the
 * permission. A new session id and the capturing flag gate a loop on the capture's executor that
 * reads 100 ms chunks of 16 kHz PCM, measures each chunk's peak and sends segments through
 * flushSegment. A segment closes after speech and then 800 ms of quiet, or when it passes 15 s,
 * unless hold is set. The end event goes out only while the session is still current.
 */
package online.caltalor.app;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;

import runtime.BooleanHolder;
import runtime.LongHolder;

/**
 * Starts a capture session, or keeps the request until the microphone permission is granted. The
 * session records on the capture's executor and cuts the audio into segments at pauses.
 */
public final class StartRunnable implements Runnable {

    // 16 kHz mono 16-bit PCM: 32000 bytes a second, read in chunks of 100 ms.
    public static final int SAMPLE_RATE = 16000;
    /**
     * 3200 bytes is 1600 samples of 2 bytes, which is 100 ms at 16000 samples a second.
     */
    public static final int CHUNK_BYTES = 3200;
    // A chunk with a sample louder than this holds speech.
    public static final int SPEECH_LEVEL = 1500;
    // 800 ms of quiet after speech closes a segment.
    public static final int PAUSE_BYTES = 25600;
    /**
     * A segment older than 15 s is cut even without a pause, which bounds how much audio one
     * segment holds.
     */
    public static final long LONG_SEGMENT_MILLIS = 15_000;

    public final CaltalorAudioCapture capture;

    public final String requestId;

    public final boolean continuous;

    public final boolean hold;

    public StartRunnable(CaltalorAudioCapture capture, String requestId, boolean continuous, boolean hold) {
        this.capture = capture;
        this.requestId = requestId;
        this.continuous = continuous;
        this.hold = hold;
    }

    @Override
    public final void run() {
        MainActivity activity = capture.activity;
        String[] permission = {"android.permission.RECORD_AUDIO"};
        if (!PermissionHelper.hasPermissions(activity, permission)) {
            // The stored request is replayed from MainActivity.onRequestPermissionsResult once the
            // answer arrives.
            capture.request = new CaltalorAudioCapture.CaptureRequest(requestId, continuous, hold);
            activity.requestPermissions(permission, activity.audioPermissionRequestCode);
            return;
        }
        // Raising the id makes any loop still running for an earlier session fail its condition
        // and stop.
        int session = ++capture.sessionId;
        capture.capturing = true;
        CaltalorAudioCapture.playBeep();
        CaltalorAudioCapture.dispatchEvent(capture, "caltalor:audio-start", requestId);
        // Recording blocks, so it runs on the executor and not on the calling thread.
        capture.executor.execute(() -> {
            try {
                record(session);
            } catch (JSONException unexpected) {
                throw new IllegalStateException(unexpected);
            }
        });
    }

    public final void record(int session) throws JSONException {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(CHUNK_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        ByteArrayOutputStream segment = new ByteArrayOutputStream();
        BooleanHolder speech = new BooleanHolder();
        LongHolder segmentStart = new LongHolder();
        segmentStart.value = System.currentTimeMillis();
        byte[] chunk = new byte[CHUNK_BYTES];
        int quiet = 0;
        recorder.startRecording();
        while (capture.capturing && capture.sessionId == session) {
            int read = recorder.read(chunk, 0, chunk.length);
            if (read < 0) {
                break;
            }
            segment.write(chunk, 0, read);
            int peak = 0;
            // Samples are little-endian; bytes 0x10 then 0xFA give 0xFA10, the short -1520, whose
            // absolute value 1520 is above SPEECH_LEVEL.
            for (int i = 0; i + 1 < read; i += 2) {
                peak = Math.max(peak, Math.abs((short) ((chunk[i] & 0xff) | (chunk[i + 1] << 8))));
            }
            if (peak > SPEECH_LEVEL) {
                speech.value = true;
                quiet = 0;
            } else {
                // quiet counts bytes since the last loud chunk; eight quiet chunks make 25600
                // bytes, the 800 ms pause.
                quiet += read;
            }
            boolean pause = speech.value && quiet >= PAUSE_BYTES;
            boolean tooLong = System.currentTimeMillis() - segmentStart.value > LONG_SEGMENT_MILLIS;
            if (!hold && (pause || tooLong)) {
                // Whether speech was heard is read before the holder is passed to flushSegment.
                boolean sent = speech.value;
                CaltalorAudioCapture.flushSegment(speech, segment, capture, session, requestId, segmentStart);
                // A one-shot session ends after its first segment with speech; a segment cut only
                // for length without speech keeps it going.
                if (sent && !continuous) {
                    break;
                }
            }
        }
        // Audio still held when the loop ends, whether by stop, abort or a failed read, is flushed
        // once more.
        CaltalorAudioCapture.flushSegment(speech, segment, capture, session, requestId, segmentStart);
        recorder.release();
        // An aborted session has a newer id by now, so it neither clears capturing nor sends the
        // end event.
        if (capture.sessionId == session) {
            capture.capturing = false;
            CaltalorAudioCapture.dispatchEvent(capture, "caltalor:audio-end", requestId);
        }
    }
}
