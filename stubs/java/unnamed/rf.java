// Stand-in for an entry of Google Play services' per-activity client manager: j is the client.
package unnamed;

public class rf {
    public qh j;
}
