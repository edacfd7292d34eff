/*
 * Cancel listener for the locate-site prompt: it dismisses the dialog and, when a cancel URL was
 * given, asks the owner's site for a request for that URL and runs it.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelRedirectListener
        implements DialogInterface.OnCancelListener {
    final String cancelUrl;
    final LocateSiteAlertHandler owner;

    CancelRedirectListener(LocateSiteAlertHandler handler, String url) {
        this.owner = handler;
        this.cancelUrl = url;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
        if (this.cancelUrl != null) {
            SiteRequest request = this.owner.siteManager.requestForUrl(this.cancelUrl);
            // requestForUrl may return null, and then nothing runs.
            if (request != null)
                request.execute();
        }
    }
}
