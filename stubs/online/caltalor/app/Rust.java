/*
 * Stand-in for the app's Rust core, which is not part of this code. In a release the core serves
 * the page and takes its IPC messages; here each call only logs what it received.
 */
package online.caltalor.app;

import android.util.Log;

public final class Rust {

    private static final String TAG = Logger.Companion.buildTag("Rust");

    private Rust() {
    }

    public static void ipc(int webViewId, String url, String message) {
        Log.i(TAG, "ipc from web view " + webViewId + " at " + url + ": " + message);
    }

    public static void onEval(String label, int id, String result) {
        Log.i(TAG, "eval " + id + " in " + label + ": " + result);
    }
}
