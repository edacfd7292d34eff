/*
 * Static helpers that take URLs into Android. They parse query strings, derive a site's base URL,
 * and start downloads, outside viewers, the dialer or a messaging app, or in-app opening through
 * KurogoUrl. fetchUrl works on a background thread: with a LoadCallback it reads the page through
 * for the caller, and without one it saves the response in the app cache and opens it with
 * ACTION_VIEW. Both paths send the app's user agent. Every intent start goes through the private
 * startIntent, which adds FLAG_ACTIVITY_NEW_TASK outside an Activity and only logs when no app can
 * handle the intent.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Helpers that turn URLs into what Android does with them: query maps, intents, downloads.
 */
public final class IntentUtils {

    /**
     * Splits an encoded query into name to list of decoded values, in the order given. A name
     * without '=' gets an empty value.
     */
    public static HashMap<String, List<String>> parseQuery(String encodedQuery) {
        HashMap<String, List<String>> result = new HashMap<String, List<String>>();
        if (encodedQuery == null || encodedQuery.length() == 0) {
            return result;
        }
        // Empty pieces from doubled or trailing '&' are skipped. For example, "a=1&&a=2&b" gives
        // a=[1,2] and b=[""].
        for (String part : encodedQuery.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            // The name is decoded with '+' left as it is, so "a+b=c+d" gives name "a+b" and value
            // "c d".
            String name = Uri.decode(eq == -1 ? part : part.substring(0, eq));
            // '+' is replaced before decoding, so an encoded %2B in a value still ends up as a
            // literal '+'.
            String value = eq == -1 ? "" : Uri.decode(part.substring(eq + 1).replace('+', ' '));
            List<String> values = result.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                result.put(name, values);
            }
            values.add(value);
        }
        return result;
    }

    /**
     * "host" or "host:port" when the URI names a port.
     */
    public static String getHostAndPort(Uri uri) {
        String host = uri.getHost();
        // getPort is -1 when the URI names no port, so a default port is never appended.
        return uri.getPort() != -1 ? host + ":" + uri.getPort() : host;
    }

    /**
     * The site that a page URL belongs to: the URL without query and fragment, and without its
     * last two path segments (module and page).
     */
    public static String extractSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getScheme()).append("://").append(getHostAndPort(uri));
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size() - 2; i++) {
            sb.append('/').append(segments.get(i));
        }
        return sb.toString();
    }

    /**
     * Hands the URL to the system's download manager and tells the user.
     */
    public static void openDownload(Context context, String url) {
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named after the URL's last path segment and saved in the public Downloads
        // directory.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
        // The toast appears as soon as the request is queued; progress and completion then show in
        // the system notification.
        DialogManager.showToast(context.getString(StringResources.toast_starting_download));
    }

    /**
     * With a callback, the caller loads the URL itself after onReady; onFinished follows once the
     * page has come in (or failed to). Without one, the URL is a response that is not text: it is
     * downloaded and handed to an outside viewer. Runs on a background thread.
     */
    public static void fetchUrl(final Context context, final String url, final LoadCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                // onReady fires on the background thread before any connection is opened.
                if (callback != null) {
                    callback.onReady();
                }
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", AppConfig.getUserAgent());
                    if (callback != null) {
                        // With a callback, the body is read to its end and the result is not kept;
                        // the finally block then calls onFinished.
                        StringUtils.readStream(connection.getInputStream());
                        return;
                    }
                    // The content type is read from the same connection whose body is saved, so
                    // the viewer is chosen for that response.
                    String contentType = connection.getContentType();
                    File file = save(context, url, connection.getInputStream());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Parameters such as charset are stripped, so the intent carries the bare MIME
                    // type.
                    intent.setDataAndType(Uri.fromFile(file), HttpDateUtils.stripParams(contentType));
                    startIntent(context, intent);
                } catch (IOException e) {
                    // Failures are only logged; no message reaches the user, and with a callback
                    // onFinished still runs.
                    Logger.warn("IntentUtils", "could not fetch " + url + ": " + e);
                } finally {
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            }
        }).start();
    }

    private static File save(Context context, String url, InputStream in) throws IOException {
        // Files go under the app's cache directory in downloads, which is created when missing; a
        // later download with the same last segment overwrites the earlier file.
        File dir = new File(context.getCacheDir(), "downloads");
        dir.mkdirs();
        String name = Uri.parse(url).getLastPathSegment();
        File file = new File(dir, name != null ? name : "download");
        writeFile(in, file);
        return file;
    }

    /**
     * Copies the stream into the file; both are closed.
     */
    static void writeFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    public static void openUrl(Context context, String url) {
        KurogoUrl.getInstance(url).open(context);
    }

    /**
     * tel:, mailto: and sms: links go to the phone, mail or messaging app.
     */
    public static void launchExternalIntent(Context context, String url) {
        Uri uri = Uri.parse(url);
        // tel uses ACTION_DIAL, so the number is shown rather than called; every other scheme,
        // mailto and sms included, uses ACTION_SENDTO.
        String action = "tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO;
        startIntent(context, new Intent(action, uri));
    }

    /**
     * Opens a link that the app shows itself: in a site screen, the in-app browser or a plugin.
     */
    public static boolean launchUrlIntent(Context context, String url) {
        // Always returns true; KurogoUrl decides how the link is shown.
        KurogoUrl.getInstance(url).open(context);
        return true;
    }

    /**
     * Public string form; the URL goes to launchExternalIntent, which picks the action by scheme.
     */
    public static void startIntent(Context context, String url) {
        launchExternalIntent(context, url);
    }

    private static void startIntent(Context context, Intent intent) {
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs a new task, or Android throws.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The caller is not told; the intent is dropped after this log line.
            Logger.warn("IntentUtils", "no application for " + intent);
        }
    }
}
