/*
 * Builds the LocationRequest for repeated fixes and passes it with this updater to yi.b.a;
 * stopUpdates passes this updater to yi.b.a. SingleFixUpdater reuses createRequest and adds its
 * own limits.
 */
package unnamed;

import android.os.Build;

import com.google.android.gms.location.LocationRequest;

class PeriodicLocationUpdater extends LocationUpdater {
    private PeriodicLocationUpdater(LocationTracker locationTracker) {
        super(locationTracker, (byte) 0);
    }

    PeriodicLocationUpdater(LocationTracker locationTracker, byte b) {
        this(locationTracker);
    }

    protected LocationRequest createRequest() {
        int priority = 102;
        // emulator images get high accuracy
        if (Build.FINGERPRINT.startsWith("generic/vbox"))
            priority = 100;
        LocationRequest request = new LocationRequest();
        // 60000 ms goes into c, and while e is unset d gets one sixth of it: 60000 / 6 = 10000.
        // The next lines then set d to 10000 directly and mark e, so the value is 10000 either
        // way.
        LocationRequest.a(60000L);
        request.c = 60000L;
        if (!request.e)
            request.d = (long) (request.c / 6.0D);
        LocationRequest.a(10000L);
        request.e = true;
        request.d = 10000L;
        request.h = 500.0F;
        request.b = priority;
        return request;
    }

    @Override
    protected void startUpdates() {
        yi.b.a(this.tracker.getGoogleApiClient(), createRequest(), this);
    }

    @Override
    protected void stopUpdates() {
        yi.b.a(this.tracker.getGoogleApiClient(), this);
    }
}
