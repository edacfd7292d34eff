/*
 * Button listener for the play-services error dialog that dismisses it and calls
 * deliverLastLocation, giving a waiting site its hello with whatever fix the tracker holds.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class RetryDialogClickListener
        implements DialogInterface.OnClickListener {
    final LocationTracker owner;

    final AlertDialog alertDialog;

    RetryDialogClickListener(LocationTracker tracker, AlertDialog dialog) {
        this.owner = tracker;
        this.alertDialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.alertDialog.dismiss();
        this.owner.deliverLastLocation();
    }
}
