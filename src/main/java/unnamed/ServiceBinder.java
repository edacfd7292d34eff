package unnamed;

import android.app.Service;
import android.os.Binder;

/**
 * A Binder that holds the service it was bound to.
 * This default constructor must not be used.
 */
public class ServiceBinder extends Binder {
    Service service;   // The bound service
    
    public ServiceBinder() {
        // This is the only constructor and it always throws, so any construction through it fails.
        throw new RuntimeException(ServiceBinder.class.getSimpleName() + " must be instantiated with a service");
    }
}
