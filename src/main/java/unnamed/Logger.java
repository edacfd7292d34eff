package unnamed;

import android.util.Log;

public final class Logger {
    /**
     * Always logs at warning level; the debug check changes nothing.
     */
    public static int warn(String tag, String message) {
        if (AppConfig.debug) {
            ;
        }

        return Log.w(tag, message);
    }
}
