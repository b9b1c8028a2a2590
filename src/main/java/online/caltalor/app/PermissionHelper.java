/*
 * Reports whether the context holds every listed permission, stopping at the first denied one. An
 * empty array yields true without touching the context.
 */
package online.caltalor.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {
  public static boolean hasPermissions(Context context, String[] permissions) {
    for (String perm : permissions) {
      if (ContextCompat.checkSelfPermission(Objects.requireNonNull(context), perm)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
