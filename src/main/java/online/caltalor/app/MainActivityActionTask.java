/*
 * Runs one MainActivity action picked by mode: starting a native-share dispatch, handling a
 * quick-action name (voice, photo, camera), starting a download, or starting speech recognition.
 * The payload string means something different in each mode: share data, an action name, a URL or
 * a language tag. A missing camera or gallery app is reported to the page as a display-error
 * event. Checked exceptions, such as an IOException from temp file creation, leave run through
 * rethrow unchanged.
 */
package online.caltalor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;

import runtime.NullChecks;

public final class MainActivityActionTask implements Runnable {

    public final int mode;

    public final String payload;

    public final MainActivity activity;

    /**
     * This constructor fixes mode 1, so the payload is an action name.
     */
    public MainActivityActionTask(String str, MainActivity mainActivity) {
        this.mode = 1;
        this.payload = str;
        this.activity = mainActivity;
    }

    public MainActivityActionTask(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.payload = str;
    }

    @Override
    public final void run() {
        try {
            int mode = this.mode;
            String payload = this.payload;
            MainActivity activity = this.activity;
            switch (mode) {
                case 0: {
                    NullChecks.checkParameter("this$0", activity);
                    NullChecks.checkParameter("$payload", payload);
                    // Starts the share dispatch at attempt 0; RetryPayloadTask raises this number
                    // on each retry.
                    activity.dispatchNativeShare(0, payload);
                    return;
                }
                case 1: {
                    NullChecks.checkParameter("$action", payload);
                    NullChecks.checkParameter("this$0", activity);
                    try {
                        // An unrecognised action does nothing.
                        switch (payload) {
                            case "voice" -> activity.triggerQuickVoice(0);
                            case "photo" -> {
                                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("image/*")
                                        .addCategory("android.intent.category.OPENABLE");
                                NullChecks.checkExpression("addCategory(...)", intent);
                                // The picker's result comes back to the activity's
                                // onActivityResult under request code 2051.
                                activity.startActivityForResult(intent, 2051);
                            }
                            case "camera" -> {
                                File dir = new File(activity.getCacheDir(), "caltalor-camera");
                                // If the directory cannot be made, createTempFile throws an
                                // IOException. The ActivityNotFoundException handler does not
                                // catch it, so it leaves run through rethrow.
                                dir.mkdirs();
                                File file = File.createTempFile("receipt-", ".jpg", dir);
                                // The authority must match a FileProvider declared with this
                                // package name plus .caltalor.files, or getUriForFile throws
                                // IllegalArgumentException. The URI stays on the activity after
                                // this task ends.
                                activity.cameraUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".caltalor.files", file);
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", activity.cameraUri)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                NullChecks.checkExpression("addFlags(...)", intent);
                                activity.startActivityForResult(intent, 2052);
                            }
                        }
                    } catch (ActivityNotFoundException notFound) {
                        JSONObject object = new JSONObject().put("message", "Kamera atau galeri tidak tersedia.");
                        NullChecks.checkExpression("put(...)", object);
                        activity.dispatchEvent("caltalor:display-error", object);
                    }
                    return;
                }
                case 2: {
                    NullChecks.checkParameter("this$0", activity);
                    NullChecks.checkParameter("$url", payload);
                    activity.startDownload(payload);
                    return;
                }
                default:
                    // A null payload falls back to the tag id-ID.
                    activity.speechLanguage = payload == null ? "id-ID" : payload;
                    // listening is set before the permission check, so it is already true while a
                    // permission request is pending.
                    activity.listening = true;
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                        // The answer comes back under audioPermissionRequestCode, through the
                        // activity's onRequestPermissionsResult.
                        activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, activity.audioPermissionRequestCode);
                    } else {
                        activity.startListening();
                    }
                    return;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
