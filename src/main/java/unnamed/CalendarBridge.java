package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

/**
 * Opens the calendar's new event screen for kgobridge://calendar/add and answers the page once
 * the user returns.
 * <p>
 * Query params: title, location, description; begin and end, in milliseconds since the epoch;
 * allDay ("true" or "1"). The answer's value is {"uri": the event} when the calendar returns one,
 * else null.
 */
public final class CalendarBridge extends Bridge {
    protected CalendarBridge(Uri bridgeUrl, KgouiWebViewActivity activity) {
        super(bridgeUrl, activity);
    }

    @Override
    public final void execute() {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, getParam("title"));
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, getParam("location"));
        intent.putExtra(CalendarContract.Events.DESCRIPTION, getParam("description"));
        String begin = getParam("begin");
        if (begin != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(begin));
        }
        String end = getParam("end");
        if (end != null) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(end));
        }
        String allDay = getParam("allDay");
        intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, "true".equals(allDay) || "1".equals(allDay));
        activity.startActivityForCallback(intent, this);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        activity.sendNativeCallback(statusCallback, PeopleBridge.uriValue(intent), null);
    }
}
