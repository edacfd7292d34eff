package unnamed;

import android.app.IntentService;
import android.app.Service;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.ServiceInfo;

import com.welbemex.kurogo.core.activity.ModuleActivity;

/**
 * Describes a type of KurogoPlugin in the system.
 * Plugins are read from the metadata of activities and services.
 */
public abstract class PluginInfo {

    protected final String pluginName;      // The plugin name from metadata
    protected final String pluginVersion;   // The plugin version from metadata
    protected final Class pluginClass;      // The Class object for this plugin

    public PluginInfo(String pluginName, String pluginVersion, Class pluginClass) {
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.pluginClass = pluginClass;
    }

    /**
     * Creates a new PluginInfo instance from an Android component, by descending down
     * the possible subclasses.
     */
    public static PluginInfo fromComponent(ComponentInfo ci) {
        // Stays null for components without the plugin name metadata, or whose class can't be
        // loaded or matched.
        PluginInfo ret = null;

        // Make sure this is a KurogoPlugin
        if (ci.metaData != null) {
            String pluginName = ci.metaData.getString("com.welbemex.PluginName");
            if (pluginName != null) {
                // The version may be null when the metadata lacks it.
                String pluginVersion = ci.metaData.getString("com.welbemex.PluginVersion");

                // Load this class and find compatibility with various KurogoPlugin subtypes
                try {
                    // Throws ClassNotFoundException when the named class isn't present. That
                    // leaves ret null and only logs.
                    Class<?> pluginClass = Class.forName(ci.name);
                    Class extendedClass;

                    // Add an activity
                    if (ci instanceof ActivityInfo) {
                        // asSubclass throws ClassCastException for a class that isn't a
                        // ModuleActivity. Like a missing class, that leaves ret null and logs.
                        extendedClass = pluginClass.asSubclass(ModuleActivity.class);
                        ret = new ActivityPluginInfo(pluginName, pluginVersion, extendedClass);
                    }
                    // Add a service
                    // Handle both Service and IntentService
                    else if (ci instanceof ServiceInfo) {
                        // IntentService is tried first because it extends Service. Trying Service
                        // first would file every IntentService as a plain service.
                        try {
                            // Try to add an intent service
                            extendedClass = pluginClass.asSubclass(IntentService.class);
                            ret = new IntentServicePluginInfo(pluginName, pluginVersion, extendedClass);
                        } catch (ClassCastException e) {

                            // If that fails, try to add a simple old service
                            try {
                                extendedClass = pluginClass.asSubclass(Service.class);
                                ret = new ServicePluginInfo(pluginName, pluginVersion, extendedClass);
                            } catch (ClassCastException f) {

                                // This is not compatible with any of the plugin types, so do nothing
                            }
                        }
                    }

                } catch (ClassNotFoundException | ClassCastException e) {
                    // The class was not found, or an activity is not a ModuleActivity
                }

                // Warn if this was not successful
                if (ret == null) {
                    // Logged only for components that do carry a plugin name.
                    Logger.warn("KurogoApplication", "Could not initialize plugin for component: " + ci.name);
                }
            }
        }

        return ret;
    }

    public final String getPluginName() {
        return pluginName;
    }

    /**
     * Checks whether this plugin could be used as a subclass of {@code pluginType}
     */
    public final boolean isCompatibleWith(Class pluginType) {
        // True when pluginClass is pluginType itself or one of its subtypes.
        return pluginType.isAssignableFrom(pluginClass);
    }

    // Getters

    public final Class getPluginClass() {
        return pluginClass;
    }
}
