/*
 * Applies one of two activity settings, picked by the constructor used. The (activity, flag)
 * constructor makes mode 0, which sets keep-screen-on and applies it. The (flag, activity)
 * constructor makes mode 1, which turns the floating overlay service on or off. Turning the
 * overlay on needs the draw-over-other-apps permission. Without it, the system settings screen for
 * this package is opened instead, and a missing settings screen is reported to the page as a
 * display-error event.
 */
package online.caltalor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONObject;

import runtime.NullChecks;

public final class OverlayPermissionTask implements Runnable {

    public final int mode;

    public final MainActivity activity;

    public final boolean enabled;

    public OverlayPermissionTask(MainActivity mainActivity, boolean z) {
        this.mode = 0;
        this.activity = mainActivity;
        this.enabled = z;
    }

    public OverlayPermissionTask(boolean z, MainActivity mainActivity) {
        this.mode = 1;
        this.enabled = z;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        try {
            int mode = this.mode;
            MainActivity activity = this.activity;
            boolean enabled = this.enabled;
            switch (mode) {
                case 0:
                    NullChecks.checkParameter("this$0", activity);
                    activity.keepScreenOn = enabled;
                    activity.applyKeepScreenOn();
                    return;
                default:
                    NullChecks.checkParameter("this$0", activity);
                    // Turning off also clears overlayRequested, then stops CaltalorOverlayService.
                    if (!enabled) {
                        activity.overlayRequested = false;
                        activity.stopService(new Intent(activity, CaltalorOverlayService.class));
                    } else if (Settings.canDrawOverlays(activity)) {
                        activity.startOverlay();
                    } else {
                        // Remember the request so the overlay can start once permission is granted.
                        activity.overlayRequested = true;
                        try {
                            // The package URI narrows the settings screen to this app's own
                            // overlay permission entry.
                            activity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException notFound) {
                            // The flag is cleared again because no settings screen opened, so this
                            // request cannot lead to a grant.
                            activity.overlayRequested = false;
                            JSONObject object = new JSONObject()
                                    .put("message", "Izin tombol mengambang tidak tersedia.");
                            NullChecks.checkExpression("put(...)", object);
                            activity.dispatchEvent("caltalor:display-error", object);
                        }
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
