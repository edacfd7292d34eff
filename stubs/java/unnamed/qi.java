// Stand-in for the Google Play services API client builder: a scope names, b context, c APIs with
// their options, d optional APIs, e activity and f id of a client managed for that activity
// (-1: not managed), g its failure listener, h looper for the callbacks, i account name, j
// connection callbacks, k failure listeners; a() the scopes the client is set up with.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class qi {
    public final Set<String> a = new HashSet<>();
    public final Context b;
    public final Map<qd, Object> c = new HashMap<>();
    public final Map<qd, Object> d = new HashMap<>();
    public Activity e;
    public int f = -1;
    public qk g;
    public Looper h;
    public String i;
    public final ArrayList<qj> j = new ArrayList<>();
    public final ArrayList<qk> k = new ArrayList<>();

    public qi(Context context) {
        this.b = context;
        this.h = context.getMainLooper();
    }

    public Set<String> a() {
        return new HashSet<>(this.a);
    }
}
