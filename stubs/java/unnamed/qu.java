// Stand-in for the Google Play services API client. Connecting checks the device for the Google
// Play services package, as the real client does: missing gives error 1, disabled gives error 3;
// otherwise the client is connected. The outcome reaches the listeners on the client's looper.
// Location itself comes from the device's android.location.LocationManager (see yi).
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class qu extends qh {
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    final Context context;
    private final Handler handler;
    private final List<qj> callbacks;
    private final List<qk> failedListeners;
    private volatile boolean connected;

    /**
     * Scopes, account name, APIs and client id are ignored here.
     */
    public qu(Context context, Looper looper, Set<String> scopes, String accountName, Map<qd, Object> apis, Map<qd, Object> optionalApis, List<qj> callbacks, List<qk> failedListeners, int clientId) {
        this.context = context;
        this.handler = new Handler(looper);
        this.callbacks = new ArrayList<>(callbacks);
        this.failedListeners = new ArrayList<>(failedListeners);
    }

    @Override
    public void b() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                int code = playServicesState();
                if (code == 0) {
                    connected = true;
                    for (qj callback : callbacks)
                        callback.a((android.os.Bundle) null);
                } else {
                    ConnectionResult result = new ConnectionResult(code);
                    for (qk listener : failedListeners)
                        listener.a(result);
                }
            }
        });
    }

    @Override
    public boolean d() {
        return this.connected;
    }

    /**
     * Never gives 2 (update required), while the real client also compares the installed Google
     * Play services version and fails with 2 when it is too old.
     */
    private int playServicesState() {
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return info.applicationInfo != null && !info.applicationInfo.enabled ? 3 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }

    LocationManager locationManager() {
        return (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }
}
