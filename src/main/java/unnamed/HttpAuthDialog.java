/*
 * Builds a dialog with two fields, user name and password, titled with the host and showing the
 * realm, and resolves the web view's pending HttpAuthHandler from what the user chooses. The
 * caller creates it with url, host and realm, assigns handler, then calls show with an activity.
 * OK stores the pair in WebViewDatabase under host and realm before proceeding. Cancel, and any
 * other cancel of the dialog, go through the one OnCancelListener to handler.cancel.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for the user name and password that a page's HTTP authentication needs. OK saves them for
 * the host and realm, where the web view looks them up next time, and proceeds; cancelling
 * cancels the request.
 */
final class HttpAuthDialog {
    final String url;
    final String host;
    final String realm;
    /**
     * The constructor does not set this field; it must be assigned before either button fires,
     * since both listeners call it.
     */
    HttpAuthHandler handler;

    HttpAuthDialog(String url, String host, String realm) {
        this.url = url;
        this.host = host;
        this.realm = realm;
    }

    final void show(final Activity activity) {
        final EditText userName = new EditText(activity);
        userName.setHint(StringResources.username_hint);
        userName.setSingleLine();
        final EditText password = new EditText(activity);
        password.setHint(StringResources.password_hint);
        // The password variation masks the typed characters; the user name field gets no input
        // type and stays on a single line.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userName);
        layout.addView(password);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(host);
        builder.setMessage(realm);
        builder.setView(layout);
        builder.setPositiveButton(activity.getString(StringResources.common_ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                String user = userName.getText().toString();
                String pass = password.getText().toString();
                // The pair is saved under host and realm before proceed, so the web view database
                // holds it for later requests to the same realm.
                WebViewDatabase.getInstance(activity).setHttpAuthUsernamePassword(host, realm, user, pass);
                handler.proceed(user, pass);
            }
        });
        builder.setNegativeButton(activity.getString(StringResources.common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Cancelling rather than dismissing goes through the OnCancelListener below, so
                // the negative button and other cancels both end in handler.cancel.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        builder.create().show();
    }
}
