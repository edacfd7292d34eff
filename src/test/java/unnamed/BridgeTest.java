package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;

import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import start.AppTest;
import start.Host;

/**
 * A page of the app calls native code with kgobridge:// URLs and is answered through
 * kurogo.nativeAPICallback(statusCallback, error, value).
 */
public class BridgeTest extends AppTest {
    /**
     * Set in openHome(): the web screen the launch settles on, and its web view found by id.
     */
    private KgouiWebViewActivity activity;
    private WebView webView;

    @Before
    public void openHome() {
        host.launch(StartUpActivity.class);
        activity = host.top(KgouiWebViewActivity.class);
        webView = (WebView) activity.findViewById(IdRes.boringWebViewWV);
    }

    /** The page navigates to a bridge URL, as a script setting location does. */
    private void call(String url) {
        // True means the app handled the bridge URL itself rather than loading it.
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(webView, url));
    }

    private static String nativeApi(String json) {
        // Example: {"a":1} becomes &_nativeAPI=%7B%22a%22%3A1%7D; the leading & means it must
        // follow a query that already has its ?.
        return "&_nativeAPI=" + Uri.encode(json);
    }

    /** The page's last answer: {"status", "error", "value"} from kurogo.nativeAPICallback(...). */
    private JSONObject answer() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("kurogo.nativeAPICallback("));
        // 25 is the length of kurogo.nativeAPICallback( and the last character is the closing
        // parenthesis; the limit of 3 keeps any comma inside the value. Example: 5, null,
        // {"buttonIndex":1} gives 5, null and the object.
        String[] parts = js.substring(25, js.length() - 1).split(", ", 3);
        // Wrapping error and value in a one-key object lets JSONObject parse any JSON value, null,
        // strings and objects alike.
        return new JSONObject().put("status", Integer.parseInt(parts[0]))
                .put("error", new JSONObject("{\"e\":" + parts[1] + "}").get("e"))
                .put("value", new JSONObject("{\"v\":" + parts[2] + "}").get("v"));
    }

    private Intent nextOutsideActivity() {
        // Takes the next intent off the queue; null when the app started nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void internalCommandsLogReadyAndBack() {
        call("kgobridge://console/log?message=" + Uri.encode("hello from the page"));
        // The message arrives decoded and is the first entry logged under the tag KurogoWebBridge.
        assertEquals("hello from the page", ShadowLog.getLogsForTag("KurogoWebBridge").get(0).msg);

        // A reload shows the bottom bar loader; the page, still loading, reports that it is ready
        // through a request (shouldOverrideUrlLoading lets a pending navigation pass).
        activity.loadPage(true);
        View bottomBar = activity.findViewById(IdRes.bottomBarLoader);
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        // Set directly to mark a navigation in flight, which page/ready must clear.
        activity.webViewClient.pendingNavigation = true;
        // page/ready comes as a request, not a navigation; it clears the flag and hides the
        // loader.
        activity.webViewClient.shouldInterceptRequest(webView, "kgobridge://page/ready");
        assertFalse(activity.webViewClient.pendingNavigation);
        assertEquals(View.GONE, bottomBar.getVisibility());

        call("kgobridge://navigation/back");
        // navigation/back finishes the screen; with no settle run, it is only marked finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareOpensAChooserWithTheSharedLink() {
        // title goes to the chooser, shareURL to EXTRA_TEXT and shareTitle to EXTRA_SUBJECT of the
        // wrapped ACTION_SEND.
        call("kgobridge://dialog/share?statusCallback=3&title=" + Uri.encode("Share story")
                + nativeApi("{\"shareURL\":\"http://example.invalid/news/1\",\"shareTitle\":\"Library opens late\"}"));
        Intent chooser = nextOutsideActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share story", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://example.invalid/news/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Library opens late", send.getStringExtra(Intent.EXTRA_SUBJECT));

        call("kgobridge://dialog/share?statusCallback=4" + nativeApi("{\"shareURL\":\"http://example.invalid/\"}"));
        // Without title the chooser falls back to Share via.
        assertEquals("Share via", nextOutsideActivity().getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void alertAndActionAnswerThePickedButton() throws Exception {
        // buttons fill the positive then the neutral button, and cancelButtonTitle the negative
        // one.
        call("kgobridge://dialog/alert?statusCallback=5&title=" + Uri.encode("Closing soon")
                + nativeApi("{\"message\":\"The library closes at midnight.\",\"buttons\":[\"Remind me\",\"Later\"],"
                        + "\"cancelButtonTitle\":\"Dismiss\"}"));
        AlertDialog alert = (AlertDialog) Host.dialog();
        assertEquals("Closing soon", shadowOf(alert).getTitle());
        assertEquals("The library closes at midnight.", shadowOf(alert).getMessage());
        assertEquals("Dismiss", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Neutral holds the second button, so the answer carries index 1 and its title.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // AlertDialog button clicks are handled through the main looper, so one step runs them
        // before the answer is read.
        host.step();
        JSONObject answer = answer();
        assertEquals(5, answer.getInt("status"));
        assertEquals(JSONObject.NULL, answer.get("error"));
        assertEquals(1, answer.getJSONObject("value").getInt("buttonIndex"));
        assertEquals("Later", answer.getJSONObject("value").getString("buttonTitle"));

        call("kgobridge://dialog/action?statusCallback=6&title=Story"
                + nativeApi("{\"buttons\":[\"Save\",\"Share\"],\"destructiveButtonTitle\":\"Delete\"}"));
        AlertDialog action = (AlertDialog) Host.dialog();
        // The destructive title is listed first, then the buttons, so list item 2 is buttons[1]:
        // index 1, Share.
        assertEquals("Delete", action.getListView().getAdapter().getItem(0));
        shadowOf(action).clickOnItem(2);
        host.step();
        assertEquals("{\"buttonIndex\":1,\"buttonTitle\":\"Share\"}", answer().getJSONObject("value").toString());

        call("kgobridge://dialog/action?statusCallback=7" + nativeApi("{\"buttons\":[\"Save\"],\"destructiveButtonTitle\":\"Delete\"}"));
        shadowOf((AlertDialog) Host.dialog()).clickOnItem(0);
        // Picking the destructive item answers index -2, here with no step run.
        assertEquals(-2, answer().getJSONObject("value").getInt("buttonIndex"));
    }

    @Test
    public void peopleAddOpensTheContactEditorAndAnswersItsResult() throws Exception {
        call("kgobridge://people/add?statusCallback=8" + nativeApi("{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\","
                + "\"phone\":\"555-0100\",\"email\":\"ada@example.invalid\",\"organization\":\"Library\"}"));
        // A choice dialog comes first; its first item creates a new contact.
        AlertDialog choice = (AlertDialog) Host.dialog();
        assertEquals("Add to contacts", shadowOf(choice).getTitle());
        assertEquals("Create new contact", choice.getListView().getAdapter().getItem(0));
        shadowOf(choice).clickOnItem(0);

        Intent insert = nextOutsideActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        // First and last name are joined with a space into the single NAME extra.
        assertEquals("Ada Lovelace", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555-0100", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ada@example.invalid", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("Library", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY));

        // The editor's result comes back through the activity, and its data URI is answered as
        // value.uri under status 8.
        shadowOf(activity).receiveResult(insert, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/raw_contacts/12")));
        JSONObject answer = answer();
        assertEquals(8, answer.getInt("status"));
        assertEquals("content://com.android.contacts/raw_contacts/12", answer.getJSONObject("value").getString("uri"));
    }

    @Test
    public void calendarAddOpensTheEventEditorAndAnswersItsResult() throws Exception {
        call("kgobridge://calendar/add?statusCallback=9" + nativeApi("{\"title\":\"Regatta\",\"location\":\"River\","
                + "\"begin\":1700000000000,\"end\":1700003600000,\"allDay\":false}"));
        Intent insert = nextOutsideActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("Regatta", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("River", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // begin and end pass through as millisecond extras, here 3,600,000 ms apart.
        assertEquals(1700000000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1700003600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // A cancelled editor is not an error: status 9 with both error and value null.
        shadowOf(activity).receiveResult(insert, Activity.RESULT_CANCELED, null);
        JSONObject answer = answer();
        assertEquals(9, answer.getInt("status"));
        assertEquals(JSONObject.NULL, answer.get("error"));
        assertEquals(JSONObject.NULL, answer.get("value"));
    }

    @Test
    public void geolocationAnswersTheCurrentLocationOrAnError() throws Exception {
        // With no location known, the call answers an error titled Location timeout instead of a
        // value.
        call("kgobridge://geolocation?statusCallback=10");
        JSONObject error = answer().getJSONObject("error");
        assertEquals("Location timeout", error.getString("title"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.377);
        fix.setLongitude(-71.1167);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A simulated GPS fix lets the next call answer latitude, longitude and accuracy.
        shadowOf(manager).simulateLocation(fix);
        call("kgobridge://geolocation?statusCallback=11");
        JSONObject answer = answer();
        assertEquals(11, answer.getInt("status"));
        assertEquals(42.377, answer.getJSONObject("value").getDouble("latitude"), 1e-6);
        assertEquals(-71.1167, answer.getJSONObject("value").getDouble("longitude"), 1e-6);
        // Accuracy is a float in Location, so it is compared with a tolerance like the
        // coordinates.
        assertEquals(12, answer.getJSONObject("value").getDouble("accuracy"), 1e-6);
    }

    @Test
    public void anUnknownBridgeAnswersUnsupported() throws Exception {
        String url = "kgobridge://camera/photo?statusCallback=12";
        call(url);
        JSONObject answer = answer();
        assertEquals(12, answer.getInt("status"));
        assertEquals("Unsupported feature", answer.getJSONObject("error").getString("title"));
        // The error message quotes the full bridge URL, and nothing outside the app is started.
        assertTrue(answer.getJSONObject("error").getString("message").contains(url));
        assertEquals(JSONObject.NULL, answer.get("value"));
        assertNull(nextOutsideActivity());

        // Without a status callback the answer goes under 0.
        call("kgobridge://camera/photo");
        assertEquals(0, answer().getInt("status"));
    }
}
