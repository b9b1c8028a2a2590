package online.caltalor.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Objects;

import q0.h0_2;

public final class PermissionHelper {
  public static boolean hasPermissions(Context context, String[] permissions) {
    for (String perm : permissions) {
      // Any single missing permission fails the whole check; an empty array returns true.
      if (h0_2.b(Objects.<Context>requireNonNull(context), perm)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
