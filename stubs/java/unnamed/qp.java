// Stand-in for a Google Play services call result (Status is one).
package unnamed;

public interface qp {
}
