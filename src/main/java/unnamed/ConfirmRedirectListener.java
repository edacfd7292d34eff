/*
 * Confirm-button listener for the locate-site prompt: it dismisses the dialog, then asks the
 * owner's site for a request for the confirm URL and runs it if one comes back.
 */
package unnamed;

import android.content.DialogInterface;

final class ConfirmRedirectListener
        implements DialogInterface.OnClickListener {
    final String confirmUrl;
    final LocateSiteAlertHandler owner;

    /**
     * Built only in LocateSiteAlertHandler.onResult, and only when a confirm URL exists.
     */
    ConfirmRedirectListener(LocateSiteAlertHandler handler, String url) {
        this.owner = handler;
        this.confirmUrl = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        SiteRequest request = this.owner.siteManager.requestForUrl(this.confirmUrl);
        if (request != null)
            request.execute();
    }
}
