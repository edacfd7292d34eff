/*
 * Scans this package's activities and services for plugin metadata and indexes every plugin found
 * in a list and two maps. initialize must be called before the collections are read; calling it
 * again adds each plugin to entries a second time.
 */
package unnamed;

import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welbemex.kurogo.core.application.KurogoApplication;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The plugins this package declares: activities and services whose metadata names a plugin
 * (see PluginInfo.fromComponent), listed in entries and found by plugin name or by class name.
 */
public final class CacheManager {
    public final ArrayList entries = new ArrayList();
    public final HashMap pluginsByName = new HashMap();
    public final HashMap pluginsByClass = new HashMap();

    public final void initialize() {
        KurogoApplication application = KurogoApplication.getInstance();
        PackageInfo info;
        try {
            // Metadata is requested along with the components, because PluginInfo reads the plugin
            // from each component's metadata.
            info = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("KurogoApplication", "Package info not found: " + e);
            // When the package can't be read, all three collections stay empty.
            return;
        }
        // The activities and services arrays are null when the package declares none of that kind.
        if (info.activities != null) {
            for (ComponentInfo component : info.activities) {
                add(component);
            }
        }
        if (info.services != null) {
            for (ComponentInfo component : info.services) {
                add(component);
            }
        }
    }

    private void add(ComponentInfo component) {
        PluginInfo plugin = PluginInfo.fromComponent(component);
        if (plugin != null) {
            entries.add(plugin);
            // If two components name the same plugin, both stay in entries, while each map keeps
            // only the later one.
            pluginsByName.put(plugin.getPluginName(), plugin);
            pluginsByClass.put(plugin.getPluginClass().getName(), plugin);
        }
    }
}
