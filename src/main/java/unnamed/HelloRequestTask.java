/*
 * Runnable that, when run, sends a LocateSiteAlertHandler request for the site carrying the stored
 * params.
 */
package unnamed;

import java.util.HashMap;

final class HelloRequestTask implements Runnable {
    final Site site;
    final HashMap params;

    public HelloRequestTask(Site site, HashMap params) {
        this.site = site;
        this.params = params;
    }

    public final void run() {
        ApiRequest request = new LocateSiteAlertHandler(this.site, this.site);
        request.params = this.params;
        request.execute();
    }
}
