package unnamed;

import android.util.Log;

public final class Logger {
    /**
     * Always logs at warning level.
     */
    public static int warn(String tag, String message) {
        return Log.w(tag, message);
    }
}
