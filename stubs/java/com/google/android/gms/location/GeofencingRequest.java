// Stand-in for Google Play services' geofencing request: the fences to watch and the initial
// trigger (1: report ENTER when a fence already holds the device).
package com.google.android.gms.location;

import com.google.android.gms.internal.zzpk;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    public final List<zzpk> geofences;
    public final int initialTrigger;

    public GeofencingRequest(List<zzpk> geofences, int initialTrigger, byte unused) {
        this.geofences = new ArrayList<>(geofences);
        this.initialTrigger = initialTrigger;
    }
}
