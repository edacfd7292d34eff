/*
 * Holds a plugin's name, version and class for activity components, all stored through the base
 * constructor.
 */
package unnamed;

/**
 * A PluginInfo subtype for Activities.
 */
public final class ActivityPluginInfo extends PluginInfo {

    public ActivityPluginInfo(String pluginName,
            String pluginVersion, Class pluginActivityClass) {
        super(pluginName, pluginVersion, pluginActivityClass);
    }
}
