/*
 * Opens the system share chooser for a bridge call whose _nativeAPI parameter holds JSON with an
 * optional shareTitle and an optional shareURL.
 */
package unnamed;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareBridge extends Bridge {
    protected ShareBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);

        try {
            // If the JSON fails to parse, args stays null and execute does nothing.
            args = new JSONObject(getParam("_nativeAPI"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Java runs this initializer before the rest of the constructor body, so the value parsed
     * above is not overwritten.
     */
    private JSONObject args = null;

    @Override
    public final void execute() {
        if (args != null) {
            String title = getParam("title");

            // Without a title parameter, the chooser uses the share_dialog_title string.
            if (title == null) {
                Resources res = activity.getResources();
                title = res.getString(R.string.share_dialog_title);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The isNull check skips both absent keys and JSON null values; shareTitle fills the
            // subject and title extras, and shareURL fills the text extra.
            if (!args.isNull("shareTitle")) {
                String shareTitle = args.optString("shareTitle", null);
                if (shareTitle != null) {
                    intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
                    intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
                }
            }

            if (!args.isNull("shareURL")) {
                String shareUrl = args.optString("shareURL", null);
                if (shareUrl != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                }
            }

            activity.startActivity(Intent.createChooser(intent, title));
        }
    }
}
