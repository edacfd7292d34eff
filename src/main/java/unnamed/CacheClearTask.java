/*
 * Runnable that clears the URL cache through URLCacheProvider; the delegate schedules it after
 * every finished page.
 */
package unnamed;

import com.welbemex.kurogo.core.kgourl.URLCacheProvider;

final class CacheClearTask implements Runnable {
    final KgouiWebViewDelegate client;

    CacheClearTask(KgouiWebViewDelegate client) {
        this.client = client;
    }

    @Override
    public final void run() {
        URLCacheProvider.clearCache();
    }
}
