// Stand-in for Google Play services' per-activity client manager: a(activity) gives the manager of
// that activity; field a holds the managed clients by id, b(id) one of them, f() the activity and
// i() the starter of managed clients.
package unnamed;

import android.app.Activity;
import android.util.SparseArray;

import java.util.WeakHashMap;

public final class re {
    private static final WeakHashMap<Activity, re> managers = new WeakHashMap<>();
    public final SparseArray<rg> a = new SparseArray<>();
    private final Activity activity;
    private final ae starter = new ae();

    private re(Activity activity) {
        this.activity = activity;
    }

    /**
     * Nothing here follows the activity's start and stop, by which the real manager connects and
     * disconnects its clients.
     */
    public static synchronized re a(Activity activity) {
        re manager = managers.get(activity);
        if (manager == null) {
            manager = new re(activity);
            managers.put(activity, manager);
        }
        return manager;
    }

    public Activity f() {
        return this.activity;
    }

    public rf b(int id) {
        return this.a.get(id);
    }

    public ae i() {
        return this.starter;
    }
}
