/*
 * Builds log tags: "Tauri" with no sub-tags, otherwise "Tauri/" plus the sub-tags joined by
 * slashes.
 */
package online.caltalor.app;

import android.text.TextUtils;

public final class Logger {

  public static final class Companion {

    public static String buildTag(String... subTags) {
      if (subTags.length == 0) {
        return "Tauri";
      }
      return "Tauri/" + TextUtils.join("/", subTags);
    }
  }
}
