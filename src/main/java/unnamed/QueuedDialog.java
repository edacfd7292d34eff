/*
 * Holds the parts of one alert dialog and shows it for an activity. Button texts and the cancel
 * listener are optional, and a button appears only when its text is set. The builder is filled on
 * the calling thread, while creation and display go through runOnUiThread, which runs at once when
 * already on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

public final class QueuedDialog {
    public CharSequence title;
    public CharSequence message;
    public DialogInterface.OnCancelListener cancelListener;
    public CharSequence positiveText;
    public DialogInterface.OnClickListener positiveListener;
    public CharSequence neutralText;
    public DialogInterface.OnClickListener neutralListener;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Package-private. It is called first on dismissal, before this dialog is taken out of the
     * manager's queue.
     */
    DialogInterface.OnDismissListener userDismissListener;

    public final void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        if (this.cancelListener != null) {
            builder.setOnCancelListener(this.cancelListener);
        }

        if (this.positiveText != null) {
            builder.setPositiveButton(this.positiveText, this.positiveListener);
        }

        if (this.negativeText != null) {
            builder.setNegativeButton(this.negativeText, this.negativeListener);
        }

        if (this.neutralText != null) {
            builder.setNeutralButton(this.neutralText, this.neutralListener);
        }

        // Runs on every dismissal. Removal matches by identity, so an entry already taken by
        // showNext is not found and nothing changes.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if (QueuedDialog.this.userDismissListener != null) {
                    QueuedDialog.this.userDismissListener.onDismiss(dialog);
                }

                if (DialogManager.queue != null) {
                    DialogManager.queue.remove(QueuedDialog.this);
                }

            }
        };

        // Builder.setOnDismissListener only exists from API 17; older versions set it on the dialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(dismissListener);
        }

        // create must happen inside this block so that the older-version path can attach the
        // dismiss listener to the dialog before show.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AlertDialog dialog = builder.create();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dialog.setOnDismissListener(dismissListener);
                }

                dialog.show();
            }
        });
    }
}
