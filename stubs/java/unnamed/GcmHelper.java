// Stand-in for the GCM client library's registrar and for the push service behind it (a host,
// not rebuilt). register() has the service make a registration id, derived from the sender ids
// and the app's package, and start the app's GCMBaseIntentService subclass (found in the
// manifest) with it, as the service does; the base service stores it, and getRegistrationId gives
// it back ("" when none). unregister() forgets it. Messages reach the same service as
// "com.google.android.c2dm.intent.RECEIVE" intents.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Arrays;
import java.util.UUID;

public final class GcmHelper {
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static String serviceClass;

    /** Finds the app's GCM intent service in its manifest. */
    public static void initialize(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo service : services != null ? services : new ServiceInfo[0]) {
                try {
                    if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name)))
                        serviceClass = service.name;
                } catch (ClassNotFoundException e) {
                    // not one of this app's classes
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Nothing is cleared when the app's version changes, unlike the GCM registrar, which then
     * gives "" so that the app registers again.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static void register(Context context, String[] senderIds) {
        if (serviceClass == null)
            throw new IllegalStateException("no GCMBaseIntentService in the manifest");
        String seed = Arrays.toString(senderIds) + "/" + context.getPackageName();
        Intent intent = new Intent(REGISTRATION).setClassName(context, serviceClass);
        intent.putExtra("registration_id", UUID.nameUUIDFromBytes(seed.getBytes()).toString());
        context.startService(intent);
    }

    /**
     * The app's service hears nothing of this, while unregistering through the GCM registrar ends
     * in the service's onUnregistered callback.
     */
    public static void unregister(Context context) {
        setRegistrationId(context, "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString("registration_id", registrationId).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }
}
