/*
 * Cancel listener for the play-services error dialog: it dismisses the dialog and calls
 * deliverLastLocation, so a waiting site still gets its hello.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RetryDialogCancelListener
        implements DialogInterface.OnCancelListener {
    final LocationTracker owner;

    final AlertDialog alertDialog;

    RetryDialogCancelListener(LocationTracker tracker, AlertDialog dialog) {
        this.owner = tracker;
        this.alertDialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.alertDialog.dismiss();
        this.owner.deliverLastLocation();
    }
}
