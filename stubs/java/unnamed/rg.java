// Stand-in for a client managed for an activity by Google Play services (see re).
package unnamed;

public final class rg extends rf {
    /**
     * The failure listener is dropped, unlike the real manager, which tells it of failures it
     * cannot resolve.
     */
    public rg(qh client, qk failedListener, byte unused) {
        this.j = client;
    }
}
