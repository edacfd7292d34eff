/*
 * Loads the app settings lazily from a bundled properties file and gives access to shared
 * preferences, names, the user agent and a lifecycle hook, all through the application instance.
 * The settings are loaded once and cached until reset drops them together with the app-wide
 * preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.webkit.CookieSyncManager;

import com.welbemex.kurogo.core.application.KurogoApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings and preferences. Settings come from res/raw/app_settings.properties, which
 * ships with the app; a JVM system property of the same name takes its place (runs and tests use
 * that to point ROOT_SERVER at this machine).
 */
public final class AppConfig {
    /**
     * Set for a debuggable build of the app.
     */
    public static boolean debug = KurogoApplication.getInstance() != null
            && (KurogoApplication.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

    /**
     * Loaded on first use by settings(), and null again after reset so the next read loads the
     * file anew.
     */
    private static Properties settings;

    private static Context context() {
        return KurogoApplication.getInstance();
    }

    /**
     * Synchronized, so only one thread loads the file. An unreadable file is logged and leaves an
     * empty set, and then every key reads as null unless a system property supplies it.
     */
    private static synchronized Properties settings() {
        if (settings == null) {
            Properties loaded = new Properties();
            try {
                InputStream in = context().getResources().openRawResource(R.raw.app_settings);
                try {
                    loaded.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Logger.warn("AppConfig", "settings not readable: " + e);
            }
            settings = loaded;
        }
        return settings;
    }

    /**
     * The setting's value, or null when it is unset or empty.
     */
    public static String getConfig(String key) {
        // The file's value is only the default of System.getProperty. Values are trimmed: "  x "
        // reads as "x", and "   " reads as null.
        String value = System.getProperty(key, settings().getProperty(key));
        return value != null && value.trim().length() > 0 ? value.trim() : null;
    }

    public static SharedPreferences getPrefs() {
        // The app-wide preferences are the file named after the package followed by _preferences.
        return getPrefs(context().getPackageName() + "_preferences");
    }

    public static SharedPreferences getPrefs(String name) {
        return context().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getAppName() {
        return context().getString(StringResources.app_name);
    }

    public static String getPackageName() {
        return context().getPackageName();
    }

    /**
     * The folder under the app's files dir where the web view keeps its storage.
     */
    public static String getStorageDirName() {
        return "webstorage";
    }

    /**
     * The web view's user agent with the app's package and version added, for pages and for the
     * app's own requests alike.
     */
    public static String getUserAgent() {
        Context context = context();
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A versionName of "2.1" gives the suffix "/2.1", so the agent ends in "
            // <package>/2.1". Without a version name or package info, it ends with the package
            // alone.
            version = info.versionName != null ? "/" + info.versionName : "";
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return KurogoApplication.getInstance().getUserAgent() + " " + context.getPackageName() + version;
    }

    /**
     * Forgets what the app remembered for another build's root server: the app-wide preferences
     * and the loaded settings.
     */
    public static void reset() {
        // commit writes synchronously, so the preferences are already empty on disk before the
        // settings are dropped.
        getPrefs().edit().clear().commit();
        // This locks on the class, the same lock the static synchronized settings() holds, so the
        // reset cannot interleave with a load.
        synchronized (AppConfig.class) {
            settings = null;
        }
    }

    /**
     * The app left the foreground: its cookies are written out.
     */
    public static void onBackground() {
        CookieSyncManager.getInstance().sync();
    }
}
