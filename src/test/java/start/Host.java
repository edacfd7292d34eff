/*
 * Emulates the parts of Android's activity manager and web engine that the app's tests need, on
 * one thread under Robolectric. Activities live in a stack of ActivityControllers with a side set
 * of those already stopped; step() runs the main looper, advances the clock, removes finished
 * screens, starts queued activities and services of the app's own package and answers new web view
 * loads with page callbacks. settle() repeats step() until a quiet spell, so tests launch or act
 * on a screen, settle, then read top(), page(), texts(), dialog() or describe().
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host's part under Robolectric: starts the activities and services that the app asks
 * for, runs the main looper while the app's background work finishes, calls the web view's clients
 * back when a page has been loaded (as the web engine would), and reports what the screen shows.
 */
public final class Host {
    /**
     * Bottom first; the last entry is the screen on top, and each controller stays here from
     * creation until destroy().
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Controllers stopped when another screen started above them; start(), dropFinished() and
     * destroy() check it so no screen is paused or stopped twice and a returning screen is
     * restarted.
     */
    private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
    /** Per web view, the loads (loadData, loadDataWithBaseURL, loadUrl) that have been answered. */
    private final Map<WebView, Object[]> loadedPages = new HashMap<>();
    /** Per web view, the last load answered: the page it shows. */
    private final Map<WebView, Object> shownPages = new HashMap<>();
    /**
     * Set at construction, so the first step advances the clock by the time since the Host was
     * made.
     */
    private long lastStep = System.nanoTime();
    /**
     * Only intents naming a component of this package are run.
     */
    private final String packageName = RuntimeEnvironment.getApplication().getPackageName();

    /** The device's own services that the app looks for: Play services and the push service. */
    public static void installDeviceServices() {
        // Both packages are registered as installed and enabled so the app's lookups find them;
        // static because it only touches the shared package manager, and AppTest calls it before
        // creating a Host.
        for (String name : new String[] {"com.google.android.gms", "com.google.android.gsf"}) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = name;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /** Starts the app as the launcher would. */
    public Activity launch(Class<? extends Activity> launcherActivity) {
        // An explicit class name, so start() accepts it as the app's own component.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(packageName, launcherActivity.getName());
        start(intent);
        settle();
        // Whatever sits on top after settling, which need not be the launcher activity.
        return top();
    }

    public Activity top() {
        // Null on an empty stack.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public <T> T top(Class<T> type) {
        Activity top = top();
        // Null when the top is another type or there is none, since isInstance(null) is false.
        return type.isInstance(top) ? type.cast(top) : null;
    }

    /**
     * Runs the app until nothing has happened for quietMillis, or timeoutMillis has passed.
     */
    public void settle(long quietMillis, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long quietSince = System.currentTimeMillis();
        // Reaching the timeout returns with no error, whether or not the app went quiet.
        while (System.currentTimeMillis() < end) {
            boolean busy = step();
            long now = System.currentTimeMillis();
            // Any busy step restarts the quiet spell; with settle(), a step busy at 100 ms means
            // the earliest return is at 800 ms.
            if (busy) {
                quietSince = now;
            } else if (now - quietSince >= quietMillis) {
                return;
            }
            try {
                // The pause lets the app's background work, such as requests to the site server,
                // make progress in real time between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and stops settling at once.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public void settle() {
        settle(700, 20000);
    }

    /**
     * One round: main looper tasks; then the looper's clock moves on by the real time since the
     * last round and the delayed tasks now due run (timers and animations, which alone leave the
     * app quiet); then finished activities, started activities and services, pages.
     */
    public boolean step() {
        boolean busy = false;
        // Only a looper that had work counts as busy.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        long now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - lastStep));
        lastStep = now;
        // Not counted as busy, otherwise recurring timers would keep settle() from ever seeing a
        // quiet spell.
        shadowOf(Looper.getMainLooper()).idle();
        // Finished screens go before new intents are started, so a screen that finished while
        // starting another is already gone when the new one is built.
        busy |= dropFinished();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Each call takes an intent off ShadowApplication's queue, so tests must read outside
        // intents before the next step.
        while ((intent = application.getNextStartedActivity()) != null) {
            start(intent);
            busy = true;
        }
        while ((intent = application.getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        // A copy, so the loop doesn't rely on the list staying unchanged while page callbacks run.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            busy |= finishPageLoads(controller.get().getWindow().getDecorView());
        }
        return busy;
    }

    private boolean ownComponent(Intent intent) {
        // Implicit intents, with no component, never count as the app's own.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(packageName);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (!ownComponent(intent)) {
            return; // an outside app's screen: the intent stays recorded for whoever checks it
        }
        Class<? extends Activity> type;
        try {
            // The class is only assumed to be an Activity; a missing class fails the step with an
            // IllegalStateException.
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // CLEAR_TASK destroys every screen from the top down before the new one is built.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP finds the topmost screen of the same class, destroys everything above it
            // and then that screen itself, so a fresh instance is built; with no match nothing is
            // cleared. Example: [StartUp, Web, Url] cleared to Web destroys Url, then Web, and
            // builds a new Web above StartUp.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).get())) {
                    while (stack.size() > i + 1) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    ActivityController<? extends Activity> existing = stack.remove(i);
                    destroy(existing);
                    break;
                }
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // SINGLE_TOP with the same class on top hands the intent to that screen instead of
        // building another; a stopped one is brought back to the foreground.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && previous != null && previous.get().getClass() == type) {
            previous.newIntent(intent);
            if (stopped.remove(previous)) {
                previous.restart().resume().windowFocusChanged(true);
            }
            return;
        }
        // A screen uncovered by CLEAR_TOP is still in stopped, so it is neither paused nor stopped
        // again.
        boolean running = previous != null && !stopped.contains(previous);
        if (running) {
            // The old screen loses focus and pauses before the new one is created, and stops only
            // after the new one is resumed, in Android's order.
            previous.windowFocusChanged(false).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // setup() runs create, start, post-create and resume and makes the window visible.
        controller.setup().windowFocusChanged(true);
        if (running) {
            previous.stop();
            stopped.add(previous);
        }
        if (previous != null) {
            // A noHistory screen is only marked finishing here; dropFinished() removes it on the
            // next step.
            if (noHistory(previous.get())) {
                previous.get().finish();
            }
        }
    }

    private static boolean noHistory(Activity activity) {
        try {
            // Reads the manifest flags; an activity the package manager doesn't know counts as
            // keeping history.
            return (activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).flags
                    & android.content.pm.ActivityInfo.FLAG_NO_HISTORY) != 0;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startService(Intent intent) {
        // Services of other packages are ignored, like outside activities.
        if (!ownComponent(intent)) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // Every started service gets flags 0 and start id 1, and the Host never stops or
            // destroys it.
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean dropFinished() {
        boolean changed = false;
        // Walks down from the top so removals don't shift the indexes still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                destroy(stack.remove(i));
                // Only when the top itself went does the screen below return: for [Home, Url] with
                // Url finishing, Home leaves stopped and is restarted, resumed and focused.
                if (wasTop && !stack.isEmpty()) {
                    ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                    stopped.remove(top);
                    top.restart().resume().windowFocusChanged(true);
                }
                changed = true;
            }
        }
        return changed;
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        // Finishing first makes isFinishing() true while the screen is destroyed.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        // A stopped screen goes straight to destroy; a running one is paused and stopped first,
        // keeping the lifecycle order.
        if (!stopped.remove(controller)) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** Tells the web view's clients that the page last loaded into a web view has finished. */
    private boolean finishPageLoads(View view) {
        boolean busy = false;
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = shadowOf(webView);
            // The last load of each kind, in the order loadData, loadDataWithBaseURL, loadUrl;
            // when several are new in one round, the later kind becomes the shown page.
            Object[] loads = {shadow.getLastLoadData(), shadow.getLastLoadDataWithBaseURL(), shadow.getLastLoadedUrl()};
            Object[] answered = loadedPages.getOrDefault(webView, new Object[loads.length]);
            // Stored before the callbacks run, so a load they start themselves differs from it and
            // is answered in the next round.
            loadedPages.put(webView, loads);
            for (int i = 0; i < loads.length; i++) {
                if (loads[i] == null || loads[i] == answered[i]) {
                    continue;
                }
                shownPages.put(webView, loads[i]);
                // The URL for the callbacks: the loadUrl string itself, the base URL of
                // loadDataWithBaseURL, or data:<mime>,<data> for loadData, e.g.
                // data:text/html,<p>Hi</p>.
                String url = loads[i] instanceof String ? (String) loads[i]
                        : loads[i] instanceof ShadowWebView.LoadDataWithBaseURL ? ((ShadowWebView.LoadDataWithBaseURL) loads[i]).baseUrl
                        : "data:" + ((ShadowWebView.LoadData) loads[i]).mimeType + "," + ((ShadowWebView.LoadData) loads[i]).data;
                if (shadow.getWebViewClient() != null) {
                    // Callbacks come in a web engine's order, started, progress 100, finished; a
                    // missing client is skipped.
                    shadow.getWebViewClient().onPageStarted(webView, url, null);
                }
                if (shadow.getWebChromeClient() != null) {
                    shadow.getWebChromeClient().onProgressChanged(webView, 100);
                }
                if (shadow.getWebViewClient() != null) {
                    shadow.getWebViewClient().onPageFinished(webView, url);
                }
                busy = true;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Descends into every child, shown or not, so web views of covered screens are
            // answered too.
            for (int i = 0; i < group.getChildCount(); i++) {
                busy |= finishPageLoads(group.getChildAt(i));
            }
        }
        return busy;
    }

    /** The HTML last loaded into the first visible web view of the top screen, or null. */
    public String page() {
        // For a loadUrl page this returns the URL string, not HTML.
        WebView webView = findWebView(top().getWindow().getDecorView());
        if (webView == null) {
            return null;
        }
        Object load = shownPages.get(webView);
        return load instanceof ShadowWebView.LoadDataWithBaseURL ? ((ShadowWebView.LoadDataWithBaseURL) load).data
                : load instanceof ShadowWebView.LoadData ? ((ShadowWebView.LoadData) load).data : (String) load;
    }

    private static WebView findWebView(View view) {
        // Depth-first: the first shown web view in child order wins, and isShown() also needs
        // every ancestor visible.
        if (view instanceof WebView && view.isShown()) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible text views (buttons included) of the top screen and its action bar. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(top().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews, so their labels come along; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** The dialog on screen, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts: once it is dismissed this returns null even if an older
        // one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the screen shows, for a person to read. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("screen: ").append(top == null ? "none" : top.getClass().getSimpleName()).append('\n');
        if (top == null) {
            return sb.toString();
        }
        sb.append("title: ").append(top.getTitle()).append('\n');
        sb.append("texts: ").append(texts()).append('\n');
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            sb.append("dialog: ").append(shadowOf(alert).getTitle()).append(" / ").append(shadowOf(alert).getMessage());
            // Visible buttons in the order positive, neutral, negative, each as [label].
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    sb.append(" [").append(button.getText()).append(']');
                }
            }
            sb.append('\n');
        }
        String page = page();
        if (page != null) {
            // (?s) lets comments, scripts and styles span lines; e.g. <p>Hi<!-- x --></p> then a
            // newline and <b>there</b> becomes Hi there.
            String text = page.replaceAll("(?s)<!--.*?-->|<script.*?</script>|<style.*?</style>", " ")
                    .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            sb.append("page: ").append(text).append('\n');
        }
        return sb.toString();
    }
}
