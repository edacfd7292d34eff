package unnamed;

/**
 * A PluginInfo subtype for subclasses of IntentService.
 */
public final class IntentServicePluginInfo extends PluginInfo {

    /**
     * fromComponent uses this for services whose class extends IntentService.
     */
    public IntentServicePluginInfo(String pluginName, String pluginVersion, Class pluginServiceClass) {
        super(pluginName, pluginVersion, pluginServiceClass);

    }
}
