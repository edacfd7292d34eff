/*
 * Button listener that forwards a click to the cancel listener it wraps, so pressing that button
 * runs the same path as cancelling the dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelClickListener
        implements DialogInterface.OnClickListener {
    final DialogInterface.OnCancelListener cancelListener;
    final LocateSiteAlertHandler owner;

    CancelClickListener(LocateSiteAlertHandler handler, DialogInterface.OnCancelListener listener) {
        this.owner = handler;
        this.cancelListener = listener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.cancelListener.onCancel(dialog);
    }
}
