/*
 * Site request for the "locatesite" endpoint whose answer may carry a prompt. parseResponse reads
 * the top-level JSON object, collecting the string fields of "prompt" into a map and toasting a
 * non-empty "summary" when AppConfig.debug is set. onResult turns a non-empty map into a
 * QueuedDialog whose buttons and cancel action hand their URLs to the cancel and confirm
 * listeners, which reach back through siteManager to turn a URL into a new request. With no
 * current activity no dialog is built; on a StartUpActivity it is queued in DialogManager,
 * otherwise shown at once.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;
import java.util.HashMap;

final class LocateSiteAlertHandler extends SiteRequest {
    /**
     * Kept for the dialog listeners, which call its requestForUrl; the first constructor passes a
     * possibly different site to super for the request itself.
     */
    final Site siteManager;

    public LocateSiteAlertHandler(Site site, Site requestSite) {
        super(requestSite, "locatesite");
        this.siteManager = site;
    }

    /**
     * Builds the request from a path instead of a site plus the "locatesite" name.
     */
    public LocateSiteAlertHandler(Site site, String path) {
        super(path);
        this.siteManager = site;
    }

    @Override
    public final Object parseResponse(JsonParser parser)
            throws IOException {
        Object prompt = null;
        // Anything other than an object at the top returns null, so onResult shows nothing.
        if (parser.nextToken() == JsonToken.START_OBJECT) {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String name = parser.getCurrentName();
                if (name.equals("prompt")) {
                    // A fresh map replaces any earlier one, so with duplicate "prompt" keys only
                    // the last counts; if the value is not an object the map stays empty, which
                    // onResult ignores.
                    prompt = new HashMap();
                    if (parser.nextToken() != JsonToken.START_OBJECT)
                        continue;
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String key = parser.getCurrentName();
                        String value = JsonStrings.readStringValue(parser);
                        // Entries read as null are dropped, so the map holds only String values,
                        // which onResult casts.
                        if (value == null)
                            continue;
                        ((HashMap) prompt).put(key, value);
                    }
                    continue;
                }
                if (name.equals("summary")) {
                    String summary = JsonStrings.readStringValue(parser);
                    if ((summary != null) && (summary.length() > 0) && (AppConfig.debug))
                        DialogManager.showToast(summary);
                    continue;
                }
                // Any other field, nested objects or arrays included, is skipped whole so the loop
                // stays on this object's keys.
                parser.skipChildren();
            }
        }
        return prompt;
    }

    @Override
    public final void passThroughProgress(ApiRequest request, String url, String path) {
    }

    @Override
    public final void onResult(Object result, KurogoError error) {
        // Null, a non-map or an empty map shows no dialog.
        if ((result != null) && ((result instanceof HashMap)) && (((HashMap) result).size() > 0)) {
            HashMap prompt = (HashMap) result;
            if (KurogoApplication.getInstance().currentActivity != null) {
                QueuedDialog dialog = new QueuedDialog();
                dialog.title = ((CharSequence) prompt.get("title"));
                dialog.message = ((CharSequence) prompt.get("message"));
                String cancelTitle = (String) prompt.get("cancelButtonTitle");
                String cancelUrl = (String) prompt.get("cancelButtonURL");
                // Built even without a cancel URL, so cancelling the dialog still dismisses it;
                // with a null URL nothing else runs.
                DialogInterface.OnCancelListener cancelListener = new CancelRedirectListener(this, cancelUrl);
                dialog.cancelListener = cancelListener;
                // The neutral button is set only when a title is given, and it reuses the cancel
                // listener so button and cancel share one path.
                if (cancelTitle != null) {
                    DialogInterface.OnClickListener cancelClickListener = new CancelClickListener(this, cancelListener);
                    dialog.neutralText = cancelTitle;
                    dialog.neutralListener = cancelClickListener;
                }
                String confirmTitle = (String) prompt.get("confirmButtonTitle");
                String confirmUrl = (String) prompt.get("confirmButtonURL");
                // The positive button is set only when a confirm URL exists; its title may still
                // be null.
                if (confirmUrl != null) {
                    DialogInterface.OnClickListener confirmListener = new ConfirmRedirectListener(this, confirmUrl);
                    dialog.positiveText = confirmTitle;
                    dialog.positiveListener = confirmListener;
                }
                Activity activity = KurogoApplication.getInstance().currentActivity;
                if ((activity == null) || ((activity instanceof StartUpActivity)))
                    DialogManager.enqueue(dialog);
                else
                    dialog.show(activity);
            }
        }
    }
}
