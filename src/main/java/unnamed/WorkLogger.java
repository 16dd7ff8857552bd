package unnamed;

import android.util.Log;

/** Logger of the work scheduler; tags carry the "WM-" prefix and fit Log's 23 characters. */
public class WorkLogger {
    private static final WorkLogger INSTANCE = new WorkLogger();

    public static String createTag(String name) {
        String tag = "WM-" + name;
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static WorkLogger get() {
        return INSTANCE;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
