// Stand-in for Google Play services' error dialog: a(code, activity) offers to install (1),
// update (2) or enable (3) Google Play services.
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public final class pz {
    /**
     * Every code other than 2 and 3 gets the install dialog, and the dialog has a title and a
     * button but no message, unlike Google Play services' own error dialog.
     */
    public static Dialog a(int code, final Activity activity) {
        int title = StringResources.common_google_play_services_install_title;
        int button = StringResources.common_google_play_services_install_button;
        final Intent fix;
        if (code == 3) {
            title = StringResources.common_google_play_services_enable_title;
            button = StringResources.common_google_play_services_enable_button;
            fix = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + qu.PLAY_SERVICES_PACKAGE));
        } else {
            if (code == 2) {
                title = StringResources.common_google_play_services_update_title;
                button = StringResources.common_google_play_services_update_button;
            }
            fix = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + qu.PLAY_SERVICES_PACKAGE));
        }
        return new AlertDialog.Builder(activity).setTitle(title).setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(fix);
                } catch (ActivityNotFoundException e) {
                    // nowhere to get Google Play services from on this device
                }
            }
        }).create();
    }
}
