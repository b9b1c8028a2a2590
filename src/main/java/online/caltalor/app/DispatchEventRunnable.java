/*
 * Runs on the UI thread to hand one named capture event to the page through the capture's bridge,
 * adding the requestId to the given JSON as the event's detail.
 */
package online.caltalor.app;

import org.json.JSONObject;

import runtime.NullChecks;

/**
 * Sends a capture event to the page, with the request id in its detail.
 */
public final class DispatchEventRunnable implements Runnable {

    public final CaltalorAudioCapture capture;

    public final String name;

    public final JSONObject json;

    public final String requestId;

    public DispatchEventRunnable(CaltalorAudioCapture capture, String name, JSONObject json, String requestId) {
        this.capture = capture;
        this.name = name;
        this.json = json;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        try {
            // put changes the caller's JSON object itself and returns that same object.
            JSONObject detail = json.put("requestId", requestId);
            NullChecks.checkExpression("put(...)", detail);
            capture.bridge.accept(name, detail);
        } catch (Throwable undeclared) {
            // Errors reach the caller of run unwrapped, even checked JSON exceptions.
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
