/*
 * Each CookieStore method passes its arguments and its result straight through to one wrapped
 * store, with nothing added, filtered or saved along the way.
 */
package unnamed;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The cookies of the app's own requests, kept in memory for the life of the process. It hands on
 * to the platform's in-memory store, which matches cookies to URIs and drops expired ones.
 */
public final class AppCookieStore implements CookieStore {
    /**
     * A CookieManager is created only to obtain the platform's default store; the manager itself
     * is not kept.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    @Override
    public final void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
    }

    @Override
    public final List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public final List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public final List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public final boolean remove(URI uri, HttpCookie cookie) {
        return store.remove(uri, cookie);
    }

    @Override
    public final boolean removeAll() {
        return store.removeAll();
    }
}
