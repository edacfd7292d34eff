/*
 * Resets the app's static fields by reflection from a table of class name, field name and start
 * value. A plain value is written into the field; the markers Collection.class and Map.class
 * instead empty the container the field already holds, so the same object stays in place. Any
 * missing class or field stops the reset with an IllegalStateException naming it.
 */
package start;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * The app keeps its state in statics, which outlive a Robolectric test inside one JVM. This puts
 * them back to their start values before each test.
 */
public final class AppState {
    /**
     * Rows are applied in order; a boolean start value is boxed here and unboxed again when
     * written to a primitive field.
     */
    private static final Object[][] STATICS = {
            {"unnamed.Site", "current", null},
            {"unnamed.Site", "switching", false},
            {"unnamed.Site", "siteListeners", Collection.class},
            {"unnamed.Site", "errorListeners", Collection.class},
            {"unnamed.KurogoUrl", "instances", Map.class},
            {"unnamed.KurogoUrl", "baseUrl", null},
            {"com.welbemex.kurogo.core.kgourl.URLCacheProvider", "site", null},
            {"com.welbemex.kurogo.core.kgourl.URLCacheProvider", "helper", null},
            {"com.welbemex.kurogo.core.kgourl.URLCacheProvider", "helperDir", null},
            {"unnamed.SiteTheme", "instance", null},
            {"unnamed.LocationTracker", "instance", null},
            {"unnamed.PushNotificationManager", "instance", null},
            {"unnamed.DialogManager", "queue", null},
            {"unnamed.DialogManager", "suppressed", false},
            {"unnamed.TaskScheduler", "paused", false},
            {"unnamed.TaskScheduler", "waiting", Collection.class},
            {"unnamed.AppConfig", "debug", false},
            {"unnamed.AppConfig", "settings", null},
            {"unnamed.AssetCache", "urls", Collection.class},
            {"unnamed.RemoteImageLoader", "targets", Map.class},
            {"com.welbemex.kurogo.core.webview.KgouiWebView", "addressBarHideEnabled", false},
            {"unnamed.GcmHelper", "serviceClass", null},
    };

    public static void reset() {
        for (Object[] entry : STATICS) {
            try {
                Field field = Class.forName((String) entry[0]).getDeclaredField((String) entry[1]);
                // Lets the reset reach fields that are not public.
                field.setAccessible(true);
                // Compared by identity: only the class objects themselves act as markers, never a
                // value meant to be stored.
                if (entry[2] == Collection.class) {
                    ((Collection<?>) field.get(null)).clear();
                } else if (entry[2] == Map.class) {
                    ((Map<?, ?>) field.get(null)).clear();
                } else {
                    field.set(null, entry[2]);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot reset " + entry[0] + "." + entry[1], e);
            }
        }
    }
}
