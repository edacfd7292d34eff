// Stand-in for a Google Play services API that a client can add: c lists the scopes it needs.
package unnamed;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class qd {
    public final List<Scope> c;

    public qd(List<Scope> scopes) {
        this.c = scopes;
    }
}
