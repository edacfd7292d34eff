package unnamed;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A PluginInfo subtype for subclasses of Service.
 */
public final class ServicePluginInfo extends PluginInfo {
    /**
     * Set only when the binder is a ServiceBinder. Otherwise it stays null even while connected.
     */
    Service boundService;               // The bound service instance
    boolean connected = false;          // True when connected to a ServiceConnection, false otherwise

    public ServicePluginInfo(String pluginName, String pluginVersion, Class pluginServiceClass) {
        super(pluginName, pluginVersion, pluginServiceClass);
    }

    private ServiceConnection serviceConnection;            // An anonymous ServiceConnection

    /**
     * Bind this service with BIND_AUTO_CREATE.
     */
    public final boolean bind(Context c) {

        // Lazy initialize the ServiceConnection
        if (serviceConnection == null)
            serviceConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {

                    if (binder instanceof ServiceBinder) {
                        // The binder's service is only cast after the instanceof check.
                        boundService = ((ServiceBinder)binder).service;
                    }
                    connected = true;
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // boundService is kept after a disconnect. Only the flag changes.
                    connected = false;
                }
            };

        // Bind the service
        Intent intent = new Intent(c, pluginClass);
        // Returns whether binding was started. connected becomes true later, in the callback. The
        // one connection object is reused on every bind.
        return c.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
