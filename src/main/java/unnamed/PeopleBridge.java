/*
 * Handles the add-contact bridge in two steps. execute shows a two-item chooser, and the chosen
 * item starts a contacts editor intent filled from the _nativeAPI args. The activity's
 * startActivityForCallback brings the editor's result back to onNewIntent, which answers the page
 * through statusCallback. Cancelling the chooser answers at once and starts no intent.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a person to the contacts for kgobridge://people/add: the user chooses a new contact or an
 * existing one, the contacts editor opens with the given fields, and the page is answered once the
 * user returns.
 * <p>
 * Fields, in the _nativeAPI JSON param as for dialog/share: firstName, lastName, phone, email,
 * organization, jobTitle, address, notes. The answer's value is {"uri": the contact} when the
 * editor returns one, else null (also when the choice is cancelled).
 */
public final class PeopleBridge extends NativeApiBridge {
    protected PeopleBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
    }

    @Override
    public final void execute() {
        // The order matters: index 0 is a new contact and index 1 an existing one, matching the
        // which == 0 test below.
        String[] choices = {
                activity.getString(StringResources.web_bridge_add_new_contact),
                activity.getString(StringResources.web_bridge_add_existing_contact)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(StringResources.web_bridge_add_contact));
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Any item other than the first takes the existing-contact path.
                addContact(which == 0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // The only answer on this path; no editor is started, so onNewIntent will not
                // answer as well.
                activity.sendNativeCallback(statusCallback, null, null);
            }
        });
        builder.create().show();
    }

    private void addContact(boolean newContact) {
        Intent intent;
        if (newContact) {
            // Insert.ACTION with the raw contact type opens the editor for a new contact, filled
            // from the extras.
            intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        } else {
            // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing
            // contact to receive the extras.
            intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        }
        String firstName = arg("firstName");
        String lastName = arg("lastName");
        // Joins the name parts that exist. For example, "Jo" and "Lee" give "Jo Lee", "Jo" with no
        // last name gives "Jo", and both missing give null.
        String name = firstName == null ? lastName : lastName == null ? firstName : firstName + " " + lastName;
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        // Missing args are passed as null extras rather than left out.
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, arg("phone"));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, arg("email"));
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, arg("organization"));
        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, arg("jobTitle"));
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, arg("address"));
        intent.putExtra(ContactsContract.Intents.Insert.NOTES, arg("notes"));
        // Registers this bridge so the editor's result comes back through onNewIntent.
        activity.startActivityForCallback(intent, this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Answers with no error whatever the editor returned; uriValue gives null when there is no
        // URI.
        activity.sendNativeCallback(statusCallback, uriValue(intent), null);
    }

    /**
     * {"uri": ...} for a result that carries a data URI, else null.
     */
    static JSONObject uriValue(Intent result) {
        // A null intent, or one whose data is null, gives a null value.
        if (result == null || result.getData() == null) {
            return null;
        }
        JSONObject value = new JSONObject();
        try {
            value.put("uri", result.getData().toString());
        } catch (JSONException e) {
            // A JSONException is only logged, and the empty object is returned.
            e.printStackTrace();
        }
        return value;
    }
}
