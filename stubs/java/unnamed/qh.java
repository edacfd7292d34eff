// Stand-in for the Google Play services API client: b() connects, d() tells whether it is
// connected. qu is the working client.
package unnamed;

public abstract class qh {
    public abstract void b();

    public abstract boolean d();
}
