/*
 * Keeps a map from URL to waiting targets, guarded by the class lock. The first register for a URL
 * submits a fetch to a two-thread pool. When the fetch ends, the pool thread posts deliver to the
 * main looper. deliver removes the URL's entry and calls each target. Once the entry is removed, a
 * later register for that URL starts a fresh download instead of joining the finished one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches remote images into KurogoUrl's cache file, one download per URL however many targets
 * wait for it. Targets registered for a URL are called on the UI thread when it ends: each loads
 * the image from the cache, or shows its placeholder when the download failed.
 */
public final class RemoteImageLoader {
    /**
     * Each entry lives from the first register for a URL until deliver removes it. Its value is an
     * ArrayList of ImageTarget.
     */
    private static final HashMap targets = new HashMap();
    /**
     * At most two downloads run at once; any further ones queue in the pool.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper, so deliver and every target callback run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The first target for a URL starts its download; later ones wait for the same download.
     */
    public static synchronized void register(final String url, ImageTarget target) {
        ArrayList list = (ArrayList) targets.get(url);
        // No entry means no download is in flight for this URL, so this call creates the list and
        // starts one.
        if (list == null) {
            list = new ArrayList();
            targets.put(url, list);
            final KurogoUrl imageUrl = KurogoUrl.getInstance(url);
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    final boolean fetched = fetch(imageUrl);
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            deliver(url, fetched);
                        }
                    });
                }
            });
        }
        // This runs under the same lock that deliver takes to remove the entry. The target is
        // therefore in the list before that download's deliver can take it. Registering the same
        // target twice still gives it one callback.
        if (!list.contains(target)) {
            list.add(target);
        }
    }

    /**
     * Removing a target only stops its callback. The download goes on, and the entry stays even if
     * its list becomes empty.
     */
    public static synchronized void unregister(String url, ImageTarget target) {
        ArrayList list = (ArrayList) targets.get(url);
        if (list != null) {
            list.remove(target);
        }
    }

    /**
     * The entry is taken under the lock, but the targets are called outside it. A target that
     * registers again from its callback therefore starts a new download rather than joining this
     * finished one.
     */
    private static void deliver(String url, boolean fetched) {
        ArrayList list;
        synchronized (RemoteImageLoader.class) {
            list = (ArrayList) targets.remove(url);
        }
        for (Object item : list) {
            ImageTarget target = (ImageTarget) item;
            // After a failed download loadFromCache is never called. After a successful one, a
            // target whose loadFromCache returns false still gets its placeholder.
            if (!fetched || !target.loadFromCache()) {
                target.showPlaceholder();
            }
        }
    }

    /**
     * The body is written beside the cache file and moved into place once complete, so a reader
     * never sees half an image.
     */
    private static boolean fetch(KurogoUrl imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl.url).openConnection();
            try {
                // Only status 200 counts. A 404 or a 204, for example, returns false and leaves
                // the cache file untouched.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                File cacheFile = imageUrl.getCacheFile();
                File partFile = new File(cacheFile.getPath() + ".part");
                IntentUtils.writeFile(connection.getInputStream(), partFile);
                // The rename's outcome is the result, so a rename that fails also counts as a
                // failed download.
                return partFile.renameTo(cacheFile);
            } finally {
                // Runs on every path, including the early return for a non-200 status.
                connection.disconnect();
            }
        } catch (IOException e) {
            Logger.warn("KurogoImage", "Couldn't load image " + imageUrl.url + ": " + e);
            return false;
        }
    }
}
