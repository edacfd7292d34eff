/*
 * Runnable that shows the given dialog; LocationTracker passes it to runOnUiThread so show() runs
 * on the activity's UI thread.
 */
package unnamed;

import android.app.Dialog;

final class ShowDialogRunnable
        implements Runnable {
    final Dialog dialog;
    final LocationTracker owner;

    ShowDialogRunnable(LocationTracker tracker, Dialog dialog) {
        this.owner = tracker;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        this.dialog.show();
    }
}
