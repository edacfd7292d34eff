// Stand-in for the listener that receives a Google Play services call result.
package unnamed;

public interface qq {
    void a(qp result);
}
