/*
 * Integer constants 0 to 2, ordered from nothing cached up to a fresh copy.
 */
package unnamed;

/**
 * What URLCacheProvider.getCacheState reports for a url: nothing cached, a cached copy past its
 * max age, or a cached copy still within it.
 */
public final class CacheState {
    public static final int NOT_CACHED = 0;
    public static final int CACHED = 1;
    public static final int FRESH = 2;
}
