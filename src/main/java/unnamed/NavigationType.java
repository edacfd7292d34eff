/*
 * Four int constants, 0 to 3, that name how a page load is served; callers compare plain ints
 * against them.
 */
package unnamed;

/**
 * How a URL is loaded, from network state and cache state (KgouiWebViewActivity.resolveState):
 * offline with nothing cached, online, fresh in the cache, or offline with a cached copy.
 */
public final class NavigationType {
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int FRESH = 2;
    public static final int OFFLINE_CACHED = 3;
}
