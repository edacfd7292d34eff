/*
 * Shows app-wide dialogs and toasts through static helpers. A lazily created list holds
 * QueuedDialog objects: enqueue appends to it, showNext removes and shows the head, and each
 * QueuedDialog also removes itself when dismissed. A static flag goes up once any dialog shown
 * through showDialog is dismissed, and isAllowed reports the opposite of that flag.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;

import java.util.ArrayList;

public final class DialogManager {
    /**
     * Raw list of QueuedDialog entries in arrival order; it stays null until the first enqueue.
     */
    static ArrayList queue = null;
    /**
     * This class only ever sets it to true, from the dismiss listener in showDialog.
     */
    static boolean suppressed = false;

    public static void enqueue(QueuedDialog dialog) {
        if (DialogManager.queue == null) {
            DialogManager.queue = new ArrayList();
        }

        DialogManager.queue.add(dialog);
    }

    public static void showNext(Activity activity) {
        // A null or empty queue makes this a no-op. Otherwise the oldest entry is removed before
        // it is shown, so its own removal on dismiss finds nothing.
        if (DialogManager.queue != null && DialogManager.queue.size() > 0) {
            ((QueuedDialog) DialogManager.queue.remove(0)).show(activity);
        }

    }

    public static void showDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        // Any dismissal of this dialog raises the flag, after which isAllowed returns false.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dismissed) {
                DialogManager.suppressed = true;
            }
        });
        dialog.show();
    }

    public static void showToast(final String message) {
        final Activity activity = KurogoApplication.getInstance().currentActivity;
        // No toast is shown when no activity is current or the start-up activity is in front; the
        // toast itself uses the application context.
        if (activity != null && !(activity instanceof StartUpActivity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(KurogoApplication.getInstance(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static boolean isAllowed() {
        return !DialogManager.suppressed;
    }

    public static boolean showAlert(Activity activity, String title, String message) {
        boolean shown;
        // A null title means no dialog and a false result; a null message just leaves the body
        // empty.
        if (title == null) {
            shown = false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
            if (message != null) {
                builder.setMessage(message);
            }

            builder.setNeutralButton(activity.getString(StringResources.common_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
            shown = true;
        }

        return shown;
    }

    /**
     * Returns the builder without showing it, so the caller decides how to display it.
     */
    public static AlertDialog.Builder buildNotConnectedDialog(final Activity activity) {
        Resources resources = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(resources.getString(StringResources.error_not_connected));
        builder.setMessage(resources.getString(StringResources.error_not_connected_detail));
        builder.setPositiveButton(activity.getResources().getString(StringResources.common_settings), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // This action opens the system settings screen, started from the activity that
                // built the dialog.
                Intent intent = new Intent("android.settings.SETTINGS");
                activity.startActivity(intent);
            }
        });
        return builder;
    }
}
