/*
 * Fills a calendar insert intent from the page's arguments and starts it through the activity,
 * which calls onNewIntent when the user comes back. The answer then goes to the page's status
 * callback with no error.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONObject;

/**
 * Opens the calendar's new event screen for kgobridge://calendar/add and answers the page once
 * the user returns.
 * <p>
 * Fields, in the _nativeAPI JSON param as for dialog/share: title, location, description; begin
 * and end, in milliseconds since the epoch; allDay (true or false). The answer's value is
 * {"uri": the event} when the calendar returns one, else null.
 */
public final class CalendarBridge extends NativeApiBridge {
    protected CalendarBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
    }

    @Override
    public final void execute() {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, arg("title"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, arg("location"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, arg("description"));
        // begin and end are set only when present and not null; otherwise the calendar screen uses
        // its own defaults.
        if (!args.isNull("begin")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, args.optLong("begin"));
        }
        if (!args.isNull("end")) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, args.optLong("end"));
        }
        // A missing allDay reads as false, so the event is a timed one unless the page says
        // otherwise.
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, args.optBoolean("allDay"));
        activity.startActivityForCallback(intent, this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // PeopleBridge.uriValue builds the answer value from the intent that came back.
        activity.sendNativeCallback(statusCallback, PeopleBridge.uriValue(intent), null);
    }
}
