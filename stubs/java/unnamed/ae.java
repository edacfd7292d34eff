// Stand-in for the starter of clients managed by Google Play services (see re): a(id, manager)
// connects the managed client with that id. The static a is its debug-logging switch.
package unnamed;

public final class ae {
    public static boolean a;

    public void a(int id, re manager) {
        rg entry = manager.a.get(id);
        if (entry != null)
            entry.j.b();
    }
}
