// Stand-in for Google Play services' location request: b priority (100 high accuracy, 102
// balanced), c interval ms, d fastest interval ms, e fastest interval set explicitly, f expiry on
// the elapsed-realtime clock, g number of fixes, h smallest displacement in metres.
package com.google.android.gms.location;

public final class LocationRequest {
    public int b = 102;
    public long c = 3600000L;
    public long d = 600000L;
    public boolean e = false;
    public long f = Long.MAX_VALUE;
    public int g = Integer.MAX_VALUE;
    public float h = 0.0F;

    /** Checks an interval before it is set. */
    public static void a(long millis) {
        if (millis < 0L)
            throw new IllegalArgumentException("invalid interval: " + millis);
    }
}
