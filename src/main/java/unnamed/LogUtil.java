/*
 * Passes the tag and message unchanged to Log.w; no throwable is logged.
 */
package unnamed;

import android.util.Log;

/** Writes warnings to android.util.Log. */
public final class LogUtil {
    private LogUtil() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
