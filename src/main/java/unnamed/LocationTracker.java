/*
 * Process-wide singleton that owns the client built by getGoogleApiClient and three location
 * updaters, and hands the device's position to a Site through requestHello as latitude and
 * longitude parameters. requestLocation answers a Site at once from a recent fix, or parks it in
 * pendingSiteRequest and waits either for a SingleFixUpdater fix or, while the client's d() is
 * false, for a(Bundle). deliverLastLocation sends the parked site its hello and clears it.
 * startLocationUpdates and stopLocationUpdates switch between periodic updates and the geofence.
 * Each new fix is saved to SharedPreferences, and the constructor reloads it.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Scope;
import com.welbemex.kurogo.core.application.KurogoApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LocationTracker implements qj, qk {
    /**
     * Created by the first getInstance call and kept in this static field afterwards.
     */
    private static LocationTracker instance = null;
    /**
     * Created by startLocationUpdates and null until then, which is why stopLocationUpdates checks
     * it.
     */
    public GeofenceUpdater geofenceTracker;
    private qh apiClient;
    /**
     * Set when a site waits for a client that is not ready, or after a recent fix was sent, so the
     * next a(Bundle) fetches a fix; a(Bundle) clears it first, so each setting triggers at most
     * one fetch.
     */
    private boolean awaitingLocation;
    /**
     * Last known fix, possibly rebuilt from preferences with only latitude, longitude and time;
     * GeofenceUpdater reads it directly.
     */
    Location lastLocation;
    /**
     * Site waiting for its hello; deliverLastLocation sends it once and clears it.
     */
    private Site pendingSiteRequest;
    private PeriodicLocationUpdater locationUpdater;
    private SingleFixUpdater singleFixUpdater;

    private LocationTracker() {
        this.awaitingLocation = false;
        if (isGeolocationRequired()) {
            SharedPreferences preferences = AppConfig.getPrefs();
            float latitude = preferences.getFloat("LastSavedLocationLatitude", -1.0F);
            float longitude = preferences.getFloat("LastSavedLocationLongitude", -1.0F);
            long time = preferences.getLong("LastSavedLocationTime", -1L);
            // -1 is the default for each missing key, and all three must be present before a fix
            // is rebuilt.
            if ((latitude != -1.0F) && (longitude != -1.0F) && (time != -1L)) {
                this.lastLocation = new Location("passive");
                this.lastLocation.setLatitude(latitude);
                this.lastLocation.setLongitude(longitude);
                this.lastLocation.setTime(time);
            }
            // Called here only to build the client early; the return value is dropped.
            getGoogleApiClient();
        }
    }

    public static LocationTracker getInstance() {
        if (instance == null)
            instance = new LocationTracker();
        return instance;
    }

    /**
     * SharedPreferences.apply updates the in-memory values at once, so the posted
     * startLocationUpdates already reads the new flag.
     */
    static void setGeolocationRequired(boolean required) {
        SharedPreferences.Editor editor = AppConfig.getPrefs().edit();
        editor.putBoolean("AppRequiresGeolocation", required);
        editor.apply();
        if (getInstance().getGoogleApiClient().d())
            new Handler(Looper.getMainLooper()).post(new LocationRefreshRunnable());
    }

    /**
     * Each coordinate goes in as a one-element list under its URL parameter key; with no fix both
     * lists hold "@" instead of numbers. Example: latitude 52.5 gives _kgourl_lat mapped to
     * ["52.5"].
     */
    static HashMap buildLocationParams(Location location) {
        HashMap params = new HashMap();
        ArrayList latitudes = new ArrayList();
        ArrayList longitudes = new ArrayList();
        if (location != null) {
            latitudes.add(String.valueOf(location.getLatitude()));
            longitudes.add(String.valueOf(location.getLongitude()));
        } else {
            latitudes.add("@");
            longitudes.add("@");
        }
        params.put("_kgourl_lat", latitudes);
        params.put("_kgourl_lon", longitudes);
        return params;
    }

    /**
     * The app left the foreground: periodic updates stop and, with a last fix, the fence around it
     * watches until startLocationUpdates stops it again.
     */
    public static void stopLocationUpdates() {
        LocationTracker tracker = getInstance();
        if (tracker.locationUpdater != null)
            tracker.locationUpdater.stop();
        if (tracker.geofenceTracker != null && tracker.lastLocation != null)
            tracker.geofenceTracker.start();
    }

    @Override
    public final void a(Bundle bundle) {
        if (this.awaitingLocation) {
            this.awaitingLocation = false;
            Location location = yi.b.a(getGoogleApiClient());
            if (location != null) {
                setLastLocation(location);
                deliverLastLocation();
                startLocationUpdates();
            } else {
                startSingleFix();
            }
        }
    }

    @Override
    public final void a(int cause) {
    }

    @Override
    public final void a(ConnectionResult result) {
        showPlayServicesError(result);
    }

    /**
     * With no current activity there is nothing to show a dialog on, so it reposts itself every
     * 300 ms through DelayedPlayServicesError until one exists.
     */
    void showPlayServicesError(ConnectionResult result) {
        Activity activity = KurogoApplication.getInstance().currentActivity;
        if (activity == null) {
            new Handler().postDelayed(new DelayedPlayServicesError(this, result), 300L);
        } else {
            Dialog dialog = pz.a(result.c, activity);
            Context context = KurogoApplication.getInstance();
            String message = context.getString(StringResources.google_play_services_missing);
            String ignoreText = context.getString(StringResources.google_play_services_button_ignore);
            // Codes 3, 1 and 2 choose the disabled, missing and update-required texts; any other
            // code keeps the missing text set above.
            switch (result.c) {
                case 3:
                    message = context.getString(StringResources.google_play_services_disabled);
                    break;
                case 1:
                    message = context.getString(StringResources.google_play_services_missing);
                    break;
                case 2:
                    message = context.getString(StringResources.google_play_services_update_required);
            }
            // Only an AlertDialog gets the custom text and ignore button; the button and
            // cancelling both dismiss it and call deliverLastLocation, so a waiting site still
            // gets its hello, with "@" coordinates when there is no fix.
            if ((dialog instanceof AlertDialog)) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setMessage(message);
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ignoreText, new RetryDialogClickListener(this, alertDialog));
                alertDialog.setOnCancelListener(new RetryDialogCancelListener(this, alertDialog));
            }
            // runOnUiThread makes show() run on the activity's UI thread whichever thread called
            // this.
            activity.runOnUiThread(new ShowDialogRunnable(this, dialog));
        }
    }

    /**
     * Does nothing unless geolocation is required and the client's d() is true. Periodic updates
     * start and the geofence stops; both updaters are made on first use and kept, and repeated
     * start or stop calls are ignored through LocationUpdater.running.
     */
    public static void startLocationUpdates() {
        if (isGeolocationRequired()) {
            LocationTracker tracker = getInstance();
            if (tracker.getGoogleApiClient().d()) {
                if (tracker.locationUpdater == null)
                    tracker.locationUpdater = new PeriodicLocationUpdater(tracker, (byte) 0);
                tracker.locationUpdater.start();
                if (tracker.geofenceTracker == null)
                    tracker.geofenceTracker = new GeofenceUpdater(tracker);
                tracker.geofenceTracker.stop();
            }
        }
    }

    static boolean isGeolocationRequired() {
        return AppConfig.getPrefs().getBoolean("AppRequiresGeolocation", false);
    }

    /**
     * Synchronized so concurrent callers share one client. This is added to the builder's j and k
     * lists, yi.a goes into its c map and each scope's b into a. With builder.f at or above 0 the
     * client is looked up in, or registered with, re under that id; otherwise a qu is made with id
     * -1. b() is called on the new client before this method returns it.
     */
    final synchronized qh getGoogleApiClient() {
        if (this.apiClient == null) {
            qi builder = new qi(KurogoApplication.getInstance());
            builder.j.add(this);
            builder.k.add(this);
            qd api = yi.a;
            builder.c.put(api, null);
            List scopes = api.c;
            int size = scopes.size();
            for (int i = 0; i < size; i++) {
                Scope scope = (Scope) scopes.get(i);
                builder.a.add(scope.b);
            }
            boolean hasApis = !builder.c.isEmpty();
            td.b(hasApis, "must call addApi() to add at least one API");
            qh client;
            if (builder.f >= 0) {
                re lifecycleHelper = re.a(builder.e);
                int clientId = builder.f;
                client = null;
                if (lifecycleHelper.f() != null) {
                    rf entry = lifecycleHelper.b(clientId);
                    if (entry != null)
                        client = entry.j;
                }
                if (client == null)
                    client = new qu(builder.b.getApplicationContext(), builder.h, builder.a(), builder.i, builder.c, builder.d, builder.j, builder.k, builder.f);
                int managedId = builder.f;
                qk failedListener = builder.g;
                td.a(client, "GoogleApiClient instance cannot be null");
                boolean notManaged = lifecycleHelper.a.indexOfKey(managedId) < 0;
                String alreadyManaged = "Already managing a GoogleApiClient with id " + managedId;
                td.a(notManaged, alreadyManaged);
                rg managedClient = new rg(client, failedListener, (byte) 0);
                lifecycleHelper.a.put(managedId, managedClient);
                if (lifecycleHelper.f() != null) {
                    ae.a = false;
                    lifecycleHelper.i().a(managedId, lifecycleHelper);
                }
            } else {
                client = new qu(builder.b, builder.h, builder.a(), builder.i, builder.c, builder.d, builder.j, builder.k, -1);
            }
            this.apiClient = client;
            this.apiClient.b();
        }
        return this.apiClient;
    }

    /**
     * Sends the waiting site, if any, its hello with lastLocation's coordinates and clears it, so
     * a second call sends nothing; lastLocation is also written to preferences again.
     */
    final void deliverLastLocation() {
        if (this.pendingSiteRequest != null) {
            setLastLocation(this.lastLocation);
            this.pendingSiteRequest.requestHello(null, buildLocationParams(this.lastLocation));
            this.pendingSiteRequest = null;
        }
    }

    /**
     * Reuses one SingleFixUpdater; its start does nothing while an earlier fix is still awaited.
     */
    private void startSingleFix() {
        if (this.singleFixUpdater == null)
            this.singleFixUpdater = new SingleFixUpdater(this, (byte) 0);
        this.singleFixUpdater.start();
    }

    /**
     * Without required geolocation nothing happens and the site gets no hello from here. Example
     * for the age test below: a fix taken 4 minutes ago is 240000 ms old and is sent at once; at 6
     * minutes it is 360000 ms, over the 300000 limit, so a new fix is sought.
     */
    final void requestLocation(Site site) {
        if (isGeolocationRequired())
            // a saved fix younger than five minutes is used right away
            if ((this.lastLocation != null) && (System.currentTimeMillis() - this.lastLocation.getTime() < 300000L)) {
                site.requestHello(null, buildLocationParams(this.lastLocation));
                // Also arms a(Bundle), so its next call refreshes the fix and starts periodic
                // updates.
                this.awaitingLocation = true;
            } else if (getGoogleApiClient().d()) {
                this.pendingSiteRequest = site;
                startSingleFix();
            } else {
                this.pendingSiteRequest = site;
                this.awaitingLocation = true;
            }
    }

    /**
     * A null location clears the field but leaves the saved values, so the constructor may still
     * restore the old fix; coordinates are narrowed to float for storage.
     */
    final void setLastLocation(Location location) {
        this.lastLocation = location;
        if (this.lastLocation != null) {
            SharedPreferences.Editor editor = AppConfig.getPrefs().edit();
            editor.putFloat("LastSavedLocationLatitude", (float) this.lastLocation.getLatitude());
            editor.putFloat("LastSavedLocationLongitude", (float) this.lastLocation.getLongitude());
            editor.putLong("LastSavedLocationTime", this.lastLocation.getTime());
            editor.apply();
        }
    }
}
