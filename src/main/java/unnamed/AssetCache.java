/*
 * Tracks asset urls in a set mirrored to preferences, and fetches each one into the response cache
 * when no fresh copy is there. initialize reloads the stored set at start and runs add for each
 * entry, which fetches the stale ones again. add records new urls and triggers the fetch.
 */
package unnamed;

import com.welbemex.kurogo.core.kgourl.URLCacheProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * The assets that hello's module payloads name. Each is fetched into the KurogoUrl cache unless a
 * fresh copy is there, and remembered in the app preferences, so the next start fetches again
 * those that have gone stale. AppConfig.reset forgets them with the rest of another server's state.
 */
public final class AssetCache {
    private static final String PREF_KEY = "AssetCacheUrls";
    /**
     * Guarded by its own lock, and the preference copy is rewritten whenever the set grows.
     */
    private static final HashSet urls = new HashSet();

    public static void initialize() {
        Set stored = AppConfig.getPrefs().getStringSet(PREF_KEY, null);
        synchronized (urls) {
            // The set is emptied first, so each stored url counts as new again, is saved back, and
            // is checked for freshness.
            urls.clear();
        }
        if (stored != null) {
            // Iterates over a copy, since a string set returned by SharedPreferences must not be
            // modified by the caller.
            for (Object url : new HashSet(stored)) {
                add((String) url);
            }
        }
    }

    public static void add(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (urls) {
            if (urls.add(url)) {
                AppConfig.getPrefs().edit().putStringSet(PREF_KEY, new HashSet(urls)).apply();
            }
        }
        KurogoUrl asset = KurogoUrl.getInstance(url);
        // Only a FRESH copy is skipped; an asset that is NOT_CACHED or a stale CACHED one is
        // fetched again. The check also runs for urls already in the set.
        if (URLCacheProvider.getCacheState(asset.url) == CacheState.FRESH) {
            return;
        }
        try {
            // With no handler the request only stores the response in the cache.
            new HttpRequest(new URL(asset.url)).execute();
        } catch (MalformedURLException e) {
            // Failures are only logged; the url stays recorded, so the next start tries it again.
            Logger.warn("AssetCache", "Invalid asset url " + url);
        } catch (RequestException e) {
            Logger.warn("AssetCache", "Couldn't fetch asset " + url + ": " + e.getMessage());
        }
    }
}
