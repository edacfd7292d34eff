// Stand-in for Google Play services' geofence builder: a request id, b transition types, c expiry
// (Long.MIN_VALUE: not set, negative: never), d region type (-1: not set, 1: circle), e latitude,
// f longitude, g radius in metres, h notification responsiveness ms, i loitering delay ms.
package unnamed;

public final class yd {
    public String a;
    public int b;
    public long c = Long.MIN_VALUE;
    public int d = -1;
    public double e;
    public double f;
    public float g;
    public int h;
    public int i = -1;
}
