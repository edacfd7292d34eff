// Stand-in for Google Play services' geofence type and its transition codes.
package com.google.android.gms.location;

/**
 * No DWELL code is defined here, unlike the library's Geofence, where it is 4.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
}
