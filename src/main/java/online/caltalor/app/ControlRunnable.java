package online.caltalor.app;

import android.media.AudioTrack;

/**
 * Capture controls. Mode 0 aborts the session, mode 1 stops it so the loop sends what it holds,
 * and mode 2 releases the beep's AudioTrack.
 */
public final class ControlRunnable implements Runnable {

    public final int mode;

    public final Object target;

    public ControlRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // mode decides how target is cast, so a mode paired with the wrong target type throws
        // ClassCastException.
        switch (mode) {
            case 0: {
                CaltalorAudioCapture capture = (CaltalorAudioCapture) target;
                // A new session id makes the running loop's audio stale, so none of it is sent.
                capture.sessionId++;
                // This also drops a request kept while waiting for permission, so a later grant
                // starts nothing.
                capture.request = null;
                capture.capturing = false;
                return;
            }
            case 1:
                ((CaltalorAudioCapture) target).capturing = false;
                return;
            default:
                ((AudioTrack) target).release();
        }
    }
}
