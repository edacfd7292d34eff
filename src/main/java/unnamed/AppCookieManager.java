/*
 * A java.net CookieManager built from the given store and policy, with no behaviour of its own
 * added.
 */
package unnamed;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;

/**
 * The default cookie handler of the app's java.net requests (KurogoApplication sets it).
 */
public final class AppCookieManager extends CookieManager {
    public AppCookieManager(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }
}
