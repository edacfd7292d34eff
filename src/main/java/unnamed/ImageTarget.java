/*
 * A callback contract for views that RemoteImageLoader fills: first a placeholder, then a cache
 * load that reports whether it succeeded.
 */
package unnamed;

/**
 * A view that RemoteImageLoader fills once the image for its URL is in the cache.
 */
public interface ImageTarget {
    void showPlaceholder();

    /**
     * Shows the image from memory or the cache file; false when neither has it.
     */
    boolean loadFromCache();
}
