/*
 * Builds an AlertDialog from the page's title, message and button titles, either as an item list
 * for /action or as buttons otherwise. Every path ends in answer, the only place that sends the
 * status callback: a button, a list row, or a cancel.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a native dialog for kgobridge://dialog/alert and kgobridge://dialog/action, and answers
 * the page with the button that the user picked.
 * <p>
 * As for dialog/share, the title is a query param and the command's own fields come in the
 * _nativeAPI JSON param: message (an action shows no message); buttons, the array of button
 * titles in order; cancelButtonTitle; and, for an action, destructiveButtonTitle. An alert shows
 * the first two buttons as its positive and neutral buttons, and common_ok when it has no button
 * at all; an action lists the destructive button first, then the buttons. The cancel button is
 * the negative button of both.
 * <p>
 * The answer's value is {"buttonIndex": i, "buttonTitle": t}: i is the index in buttons, -1 for
 * the cancel button or a dialog cancelled with the back key, -2 for the destructive button.
 */
public final class DialogBridge extends NativeApiBridge {
    protected DialogBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
    }

    @Override
    public final void execute() {
        final String cancelTitle = arg("cancelButtonTitle");
        final String destructiveTitle = arg("destructiveButtonTitle");
        final List<String> buttons = new ArrayList<String>();
        // A missing buttons array leaves the list empty, and optString turns values that aren't
        // strings into their string form.
        JSONArray values = args.optJSONArray("buttons");
        for (int i = 0; values != null && i < values.length(); i++) {
            buttons.add(values.optString(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getParam("title"));
        // Any path other than /action builds an alert, not only /alert.
        if ("/action".equals(path)) {
            final boolean destructive = destructiveTitle != null;
            List<String> items = new ArrayList<String>(buttons);
            if (destructive) {
                // The destructive title goes in front, which shifts every plain button down by one
                // row.
                items.add(0, destructiveTitle);
            }
            builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (destructive && which == 0) {
                        answer(-2, destructiveTitle);
                    } else {
                        // With destructive "Delete" and buttons ["A", "B"], the rows are Delete,
                        // A, B. A tap on row 2 gives index 1 and title "B", while row 0 answers
                        // -2.
                        int index = destructive ? which - 1 : which;
                        answer(index, buttons.get(index));
                    }
                }
            });
        } else {
            builder.setMessage(arg("message"));
            // An alert with neither buttons nor a cancel title gets one OK button, so it can still
            // be closed. With only a cancel title, that button is the only one shown.
            if (buttons.isEmpty() && cancelTitle == null) {
                buttons.add(activity.getString(StringResources.common_ok));
            }
            if (buttons.size() > 0) {
                builder.setPositiveButton(buttons.get(0), new ButtonListener(0, buttons.get(0)));
            }
            // Buttons after the second are not shown in an alert.
            if (buttons.size() > 1) {
                builder.setNeutralButton(buttons.get(1), new ButtonListener(1, buttons.get(1)));
            }
        }
        if (cancelTitle != null) {
            builder.setNegativeButton(cancelTitle, new ButtonListener(-1, cancelTitle));
        }
        // A cancelled dialog answers -1 with the cancel title, the same as tapping the cancel
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                answer(-1, cancelTitle);
            }
        });
        builder.create().show();
    }

    private void answer(int index, String title) {
        JSONObject value = new JSONObject();
        // put with a null title removes the key instead of storing null, so an answer with no
        // title carries only buttonIndex.
        try {
            value.put("buttonIndex", index);
            value.put("buttonTitle", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.sendNativeCallback(statusCallback, value, null);
    }

    /**
     * Binds a fixed index and title to an alert button and ignores which. Positive, neutral and
     * negative buttons report platform constants, not positions.
     */
    private final class ButtonListener implements DialogInterface.OnClickListener {
        private final int index;
        private final String title;

        ButtonListener(int index, String title) {
            this.index = index;
            this.title = title;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            answer(index, title);
        }
    }
}
