/*
 * Holds the app's single current site: its base URL, the scheme, host, path and id derived from
 * it, its app and home URLs, its version and its hashes. These are persisted as JSON under
 * "SiteInfo" in preferences keyed by the site id. getCurrent builds the site lazily from the last
 * saved root server, else from the configured ROOT_SERVER, else as an empty site. A switch runs
 * switchTo, then setBaseUrl and refresh on the main thread, then a hello request and load, which
 * fetches the config. The static switching flag stays set from the start of switchTo or refresh
 * until load runs, a hello fails, or refresh finds no base URL. Static listener sets, guarded by
 * lock, are told of each stage, and deploy or state hashes reported by other requests trigger
 * cache clearing and reloads.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.error.KurogoError;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.webview.KgouiWebView;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Site {
    /**
     * Holds SiteCallback objects. load and refresh iterate the live set, so a listener must not
     * add or remove listeners from onSiteLoaded or onSiteRefreshing. The other loops iterate
     * a clone.
     */
    static final HashSet siteListeners = new HashSet();
    /**
     * ErrorCallback objects told of hello failures; copies are iterated, so a listener may add or
     * remove listeners while being notified.
     */
    static final HashSet errorListeners = new HashSet();
    /**
     * Guards both listener sets for every add and remove here and for the loops in this class.
     */
    static final Object lock = new Object();
    /**
     * Built lazily by getCurrent and dropped by reset; the next getCurrent then rebuilds it.
     */
    private static Site current;
    /**
     * volatile so that isSwitching sees writes made on other threads. Set by refresh and switchTo;
     * cleared by load, by a failed hello in refresh, and by refresh when there is no base URL.
     * switchSite does nothing while it is set.
     */
    static volatile boolean switching = false;
    /**
     * Set from a hello's appURL or the saved SiteInfo, and overwritten by getAppUrl in getCurrent
     * and switchTo.
     */
    public String appUrl;
    /**
     * Stored without a trailing slash; null after clear.
     */
    public String baseUrl;
    public String basePath = "";
    public PageConfig siteConfig;
    public boolean legacy = false;
    /**
     * Saved in SiteInfo; replaced only by a hash reported from a SiteRequest.
     */
    private String deployHash;
    public String homeUrl;
    public HashMap pagesByUrl;
    public NavMenuItem homePage;
    /**
     * True while a hello is in flight: requestHello sets it and HelloRequest.onResult clears it.
     * setStateHash ignores changes while it is set.
     */
    public boolean loading;
    private String scheme;
    /**
     * Built by setBaseUrl from host and port with ':' turned to '-'. If the URL has a path, "_"
     * and the trimmed path with '/' turned to '-' follow, so host "h:8080" with path "/a/b" gives
     * "h-8080_-a-b". It keys the per-site preferences.
     */
    public String siteId;
    private String host;
    private String title = "";
    private String version;
    /**
     * Per-site preferences for siteId, set by setBaseUrl and nulled by clear; getPref, putPref and
     * removePref read and write it.
     */
    private SharedPreferences prefs;
    /**
     * Kept in memory only; save does not write it.
     */
    private String stateHash;
    /**
     * Callbacks waiting for the hello in flight; HelloRequest passes them progress and the result,
     * then replaces the list.
     */
    ArrayList pendingCallbacks = new ArrayList();

    /**
     * A malformed URL throws before any field is read, and a null URL clears the site and restores
     * nothing. Otherwise the saved SiteInfo is read back. getString throws for a missing appURL,
     * title or version, and the catch then leaves every field after that one unread; deployHash
     * and homeURL are optional.
     */
    private Site(String url) throws MalformedURLException {
        this.setBaseUrl(url);
        if (url != null) {
            String json = AppConfig.getPrefs(this.siteId).getString("SiteInfo", null);
            if (json != null) {
                try {
                    JSONObject siteInfo = new JSONObject(json);
                    this.appUrl = siteInfo.getString("appURL");
                    this.title = siteInfo.getString("title");
                    this.setVersion(siteInfo.getString("version"));
                    this.deployHash = siteInfo.optString("deployHash");
                    this.setHomeUrl(siteInfo.optString("homeURL", null));
                } catch (JSONException exception) {
                }
            }
        }
    }

    public static String getRootServer() {
        return AppConfig.getConfig("ROOT_SERVER");
    }

    public static void addSiteListener(SiteCallback listener) {
        synchronized (lock) {
            siteListeners.add(listener);
        }
    }

    public static void addErrorListener(ErrorCallback listener) {
        synchronized (lock) {
            errorListeners.add(listener);
        }
    }

    /**
     * LastRootServer is removed first, so with no current site the next getCurrent falls back to
     * the configured ROOT_SERVER. With a current site, switchSite goes to ROOT_SERVER with
     * location params.
     */
    public static void switchToRootSite(ModuleActivity moduleActivity) {
        SharedPreferences prefs = AppConfig.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("LastRootServer");
        editor.apply();
        if (current != null) {
            current.switchSite(AppConfig.getConfig("ROOT_SERVER"), moduleActivity, true);
        }

    }

    /**
     * Written by getCurrent when it falls back to the configured ROOT_SERVER; the empty string
     * when never written.
     */
    public static String getLastBuiltSite() {
        return AppConfig.getPrefs().getString("LastBuiltSite", "");
    }

    public static void removeSiteListener(SiteCallback listener) {
        synchronized (lock) {
            siteListeners.remove(listener);
        }
    }

    public static void removeErrorListener(ErrorCallback listener) {
        synchronized (lock) {
            errorListeners.remove(listener);
        }
    }

    public static boolean isSwitching() {
        return switching;
    }

    /**
     * Tries three sources in order. The saved LastRootServer comes first; if it is absent or
     * malformed, the configured ROOT_SERVER is used and recorded as LastBuiltSite. If neither
     * yields a site, an empty site with no base URL is built. The first two are refreshed at once.
     * The empty one is not, and because current is then non-null, later calls return it without
     * retrying.
     */
    public static Site getCurrent() {
        if (current == null) {
            String rootServer = AppConfig.getPrefs().getString("LastRootServer", null);
            Site site;
            if (rootServer != null) {
                try {
                    Site current = new Site(rootServer);
                    Site.current = current;
                    site = Site.current;
                    // appUrl is rebuilt from scheme and host, replacing any appURL restored from
                    // SiteInfo.
                    site.appUrl = site.getAppUrl();
                    URLCacheProvider.setCurrentSite(Site.current);
                    Site.current.refresh(false);
                } catch (MalformedURLException exception) {
                }
            }

            if (current == null) {
                rootServer = getRootServer();
                if (rootServer != null && rootServer.length() > 0) {
                    SharedPreferences prefs = AppConfig.getPrefs();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("LastBuiltSite", rootServer);
                    editor.apply();

                    try {
                        Site current = new Site(rootServer);
                        Site.current = current;
                        site = Site.current;
                        site.appUrl = site.getAppUrl();
                        saveLastRootServer(rootServer);
                        URLCacheProvider.setCurrentSite(Site.current);
                        Site.current.refresh(false);
                    } catch (MalformedURLException ignored) {
                    }
                }
            }

            if (current == null) {
                try {
                    current = new Site(null);
                } catch (MalformedURLException exception) {
                    throw new RuntimeException(exception);
                }
            }
        }
        return current;
    }

    /**
     * Stored with apply, so the write finishes in the background.
     */
    private static void saveLastRootServer(String rootServer) {
        SharedPreferences prefs = AppConfig.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastRootServer", rootServer);
        editor.apply();
    }

    /**
     * Fields are wiped before the reference is dropped; the next getCurrent builds a new site from
     * the saved preferences.
     */
    public static void reset() {
        current.clear();
        current = null;
    }

    /**
     * new URL checks the value first, so a malformed one throws before any field changes. Returns
     * true only when the trimmed URL differs from the stored base; the home URL is then reset,
     * since it belongs to the old base, and scheme, host, path, id and prefs are derived again.
     * LastRootServer is saved even when the URL is unchanged. A null or empty URL clears the site
     * and returns false without saving.
     */
    final boolean setBaseUrl(String url) throws MalformedURLException {
        boolean ret = false;

        if (url != null && url.length() != 0) {
            new URL(url);
            url = StringUtils.trimTrailing(url, "/");
            if (this.baseUrl == null || !url.equals(this.baseUrl)) {
                ret = true;
                Uri uri = Uri.parse(url);
                this.baseUrl = url;
                this.homeUrl = null;
                KurogoUrl.setBaseUrl(url);
                this.scheme = uri.getScheme();
                this.host = IntentUtils.getHostAndPort(uri);
                // basePath falls back to "" when the parsed URI has no path.
                this.basePath = uri.getPath();
                if (this.basePath == null) {
                    this.basePath = "";
                }

                uri = Uri.parse(url);
                StringBuilder sb = new StringBuilder();
                sb.append(IntentUtils.getHostAndPort(uri).replace(':', '-'));

                String path = uri.getPath();
                if (path != null && path.length() > 0) {
                    sb.append("_");
                    sb.append(StringUtils.trimTrailing(uri.getPath(), "/").replace("/", "-"));
                }

                this.siteId = sb.toString();
                this.prefs = AppConfig.getPrefs(this.siteId);
            } else {
                ret = false;
            }

            saveLastRootServer(url);
        } else {
            this.clear();
        }

        return ret;
    }

    /**
     * A site of version 2.2 or lower is legacy. The address bar is hidden only above 2.3.
     * compareVersions orders the higher version first.
     */
    final void setVersion(String version) {
        this.version = version;
        this.legacy = StringUtils.compareVersions(this.version, "2.2") != -1;
        KgouiWebView.setShouldHideAddressBar(StringUtils.compareVersions(this.version, "2.3") == -1);
    }

    /**
     * Saves, clears switching, then tells listeners the site is loaded, all before fetching
     * config. When the config request finishes, with or without error, every listener receives
     * onSiteConfigFetched.
     */
    final void load() {
        this.save();
        switching = false;
        // onSiteLoaded is called under lock on the live set, on whatever thread load runs.
        synchronized (lock) {
            Iterator iterator = siteListeners.iterator();

            while (iterator.hasNext()) {
                SiteCallback listener = (SiteCallback) iterator.next();
                listener.onSiteLoaded(this);
            }
        }

        this.fetchConfig(new ApiCallback() {
            public final void passThroughProgress(ApiRequest request, String url, String path) {
            }

            public final void onResult(Object result, KurogoError error) {
                synchronized (lock) {
                    Iterator iterator = ((HashSet) siteListeners.clone()).iterator();

                    while (iterator.hasNext()) {
                        SiteCallback listener = (SiteCallback) iterator.next();
                        listener.onSiteConfigFetched(Site.this);
                    }
                }

            }
        });
    }

    /**
     * Resets every per-site field; listeners, loading, legacy, switching and pendingCallbacks are
     * left as they are.
     */
    private void clear() {
        this.siteId = null;
        this.baseUrl = null;
        this.appUrl = null;
        this.homeUrl = null;
        this.deployHash = null;
        this.stateHash = null;
        this.host = null;
        this.version = null;
        this.basePath = null;
        this.scheme = null;
        this.title = null;
        this.siteConfig = null;
        this.pagesByUrl = null;
        this.homePage = null;
        this.prefs = null;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null appURL, title, homeURL or
     * version is left out, and the constructor then reads homeURL as null. The write uses apply,
     * so the call returns before it finishes. A JSONException leaves the saved info unchanged.
     */
    final void save() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("baseURL", this.baseUrl);
            jsonObject.put("appURL", this.appUrl);
            jsonObject.put("title", this.title);
            jsonObject.put("homeURL", this.homeUrl);
            if (this.deployHash != null) {
                jsonObject.put("deployHash", this.deployHash);
            }

            jsonObject.put("version", this.version);
            SharedPreferences prefs = AppConfig.getPrefs(this.siteId);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("SiteInfo", jsonObject.toString());
            editor.apply();
        } catch (JSONException ignored) {
        }

    }

    private ArrayList getModules() {
        if (this.siteConfig != null) {
            return this.siteConfig.sections;
        } else {
            return null;
        }
    }

    /**
     * Scans sections in config order and their links in order, returning the first item whose
     * urlLink equals url; returns null with no config or no match. Unlike getPage, it does not use
     * pagesByUrl.
     */
    public final NavMenuItem findPage(KurogoUrl url) {
        if (this.getModules() != null) {
            for (NavSection section : (ArrayList<NavSection>) this.getModules()) {
                Iterator iterator = section.links.iterator();

                while (iterator.hasNext()) {
                    NavMenuItem navMenuItem = (NavMenuItem) iterator.next();
                    if (navMenuItem.urlLink.equals(url)) {
                        return navMenuItem;
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The page item indexed under url from the site config, or null.
     */
    public final NavMenuItem getPage(String url) {
        return this.pagesByUrl != null ? (NavMenuItem) this.pagesByUrl.get(url) : null;
    }

    /**
     * Joins the parts with the path separator under the files dir and host, so getSiteFile("a",
     * "b") gives <files dir>/<host>/a/b. mkdirs creates every level as a directory, the last part
     * included.
     */
    public final File getSiteFile(String... filename) {
        File sitePath = KurogoApplication.getInstance().getFilesDir();
        String path = TextUtils.join(File.separator, filename);
        File fp = new File(sitePath, this.host + File.separator + path);
        fp.mkdirs();
        return fp;
    }

    /**
     * Reads from the per-site preferences, so a base URL must have been set first.
     */
    public final String getPref(String key, String fallback) {
      return this.prefs.getString(key, fallback);
    }

    /**
     * callback may be null, as setDeployHash passes when it only needs the config refreshed.
     */
    public final void fetchConfig(ApiCallback callback) {
        (new SiteConfigRequest(this, this, callback)).execute();
    }

    /**
     * At most one hello is in flight. While loading, a call only queues its callback and its
     * params are dropped; the running hello answers every queued callback. A null callback starts
     * or joins a hello without being told the result.
     */
    public final void requestHello(ApiCallback callback, HashMap params) {
        if (callback != null) {
            this.pendingCallbacks.add(callback);
        }

        if (!this.loading) {
            this.loading = true;
            HelloRequest helloRequest = new HelloRequest(this, this);
            helloRequest.params = params;
            helloRequest.execute();
        }
    }

    public final void setHomeUrl(String homeUrl) {
        // Stored as the url of the KurogoUrl built from homeUrl; null stays null, and hasHomeUrl
        // then reports false.
        this.homeUrl = homeUrl == null ? null : KurogoUrl.getInstance(homeUrl).url;
    }

    /**
     * An empty hash is ignored, and a hash from a SiteRequest is stored and saved. A hash from any
     * other request is only compared. When a stored hash exists and differs, the main thread
     * clears the web view cache and sends a hello, with location params when geolocation is
     * required and a last location is known. After the hello answers, web view activities are
     * notified and the config is fetched again. The stored hash changes only when a site request
     * reports the new one.
     */
    public final void setDeployHash(String deployHash, RequestBase subclass) {
        if (deployHash != null && deployHash.length() != 0) {
            if (subclass instanceof SiteRequest) {
                this.deployHash = deployHash;
                this.save();
            } else if (this.deployHash != null && !this.deployHash.equals(deployHash)) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public final void run() {
                        KurogoApplication.clearWebViewCache();
                        LocationTracker tracker = LocationTracker.getInstance();
                        ApiCallback callback = new ApiCallback() {
                            public final void passThroughProgress(ApiRequest request, String url, String path) {
                            }

                            public final void onResult(Object result, KurogoError error) {
                                KurogoApplication.getInstance().notifyWebViewActivities();
                                Site.this.fetchConfig(null);
                            }
                        };
                        Site.this.requestHello(callback, LocationTracker.isGeolocationRequired() && tracker.lastLocation != null ? LocationTracker.buildLocationParams(tracker.lastLocation) : null);
                    }
                });
            }

        }
    }

    /**
     * Does nothing while a switch is running. switchTo returns false only for a malformed URL, and
     * then an alert is shown instead of starting the start-up activity.
     */
    public final void switchSite(String url, ModuleActivity moduleActivity, boolean useLocationParams) {
        if (!switching) {
            if (this.switchTo(url, useLocationParams)) {
                KurogoApplication.startStartUpActivity(moduleActivity);
            } else {
                Resources res = moduleActivity.getResources();
                DialogManager.showAlert(moduleActivity, res.getString(StringResources.error_site_switch_failed), res.getString(StringResources.error_site_switch_failed_description));
            }
        }

    }

    /**
     * Sets switching and passes useLocationParams to listeners. With a home URL, the site loads
     * at once and hello follows. Without one, hello runs first and load waits for it to succeed. A
     * site with no base URL just clears switching.
     */
    public final void refresh(final boolean useLocationParams) {
        switching = true;
        synchronized (lock) {
            Iterator iterator = siteListeners.iterator();

            while (iterator.hasNext()) {
                SiteCallback callback = (SiteCallback) iterator.next();
                callback.onSiteRefreshing(useLocationParams);
            }
        }

        if (this.hasHomeUrl()) {
            // A thread without a Looper cannot build a plain Handler, so the steps run inline
            // there; otherwise they are posted to the calling thread's own looper.
            if (Looper.myLooper() == null) {
                this.load();
                this.requestHello(null, null);
                // Location is requested after the hello is sent, on the same thread.
                LocationTracker.getInstance().requestLocation(this);
            } else {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public final void run() {
                        Site.this.load();
                        Site.this.requestHello(null, null);
                        LocationTracker.getInstance().requestLocation(Site.this);
                    }
                });
            }
        } else if (this.baseUrl != null && this.baseUrl.length() > 0) {
            // A hello failing with LOCATION_REQUIRED never reaches this callback, because
            // HelloRequest.onResult returns early, so switching stays set until a later hello
            // answers.
            ApiCallback helloCallback = new ApiCallback() {
                public final void passThroughProgress(ApiRequest request, String url, String path) {
                }

                public final void onResult(Object result, KurogoError error) {
                    if (error != null) {
                        // Error listeners are told and switching is cleared together, on the main
                        // thread under lock.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public final void run() {
                                synchronized (lock) {
                                    Iterator iterator = ((HashSet) errorListeners.clone()).iterator();

                                    while (iterator.hasNext()) {
                                        ErrorCallback callback = (ErrorCallback) iterator.next();
                                        callback.onError(error);
                                    }

                                    switching = false;
                                }
                            }
                        });
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public final void run() {
                                Site.this.load();
                            }
                        });
                    }

                }
            };
            this.requestHello(helloCallback, null);
        } else {
            switching = false;
        }

    }

    /**
     * A URL equal to the current base does nothing and returns true. A non-empty URL is checked
     * first, and a malformed one returns false with nothing changed. A null or empty URL is
     * allowed: setBaseUrl then clears the site and refresh only clears switching. The base URL
     * change and refresh are posted to the main thread, so the method returns before they run.
     */
    public final boolean switchTo(final String newBaseUrl, final boolean useLocationParams) {
        if (this.baseUrl == null || !this.baseUrl.equals(newBaseUrl)) {
            if (newBaseUrl != null && newBaseUrl.length() > 0) {
                try {
                    new URL(newBaseUrl);
                } catch (MalformedURLException exception) {
                    return false;
                }
            }

            switching = true;
            synchronized (lock) {
                Iterator iterator = siteListeners.iterator();

                while (iterator.hasNext()) {
                    SiteCallback listener = (SiteCallback) iterator.next();
                    listener.onSiteRefreshing(useLocationParams);
                }
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public final void run() {
                    try {
                        Site.this.setBaseUrl(newBaseUrl);

                    } catch (MalformedURLException malformedURLException) {
                    }
                    // appUrl is rebuilt from the new scheme and host.
                    Site.this.appUrl = Site.this.getAppUrl();
                    Site.this.refresh(useLocationParams);
                }
            });
        }
        return true;
    }

    // Picks the request type matching a hello or locatesite URL, or null for any other URL.
    final SiteRequest requestForUrl(String url) {
        SiteRequest request = url.contains("/kurogo/hello.json") ? new HelloRequest(this, url) : null;
        // A URL containing both paths gets a LocateSiteAlertHandler, since that test runs last.
        return url.contains("/kurogo/locatesite.json") ? new LocateSiteAlertHandler(this, url) : request;
    }

    /**
     * Only hashes from requests other than SiteRequest count, and empty ones are ignored. A change
     * from a stored hash while no hello is in flight triggers three steps on the main thread: the
     * web view cache is cleared, setupGcm is called on PushNotificationManager and web view
     * activities are notified. The new hash is stored either way, so the first one seen is only
     * recorded.
     */
    public final void setStateHash(String stateHash, RequestBase subclass) {
        if (stateHash != null && stateHash.length() != 0) {
            if (!(subclass instanceof SiteRequest)) {

                if (!this.loading && this.stateHash != null && !this.stateHash.equals(stateHash)) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public final void run() {
                            KurogoApplication.clearWebViewCache();
                            PushNotificationManager.getInstance().setupGcm();
                            KurogoApplication.getInstance().notifyWebViewActivities();
                        }
                    });
                }

                this.stateHash = stateHash;
            }

        }
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, unlike save, which uses
     * apply.
     */
    public final boolean putPref(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public final boolean removePref(String key) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.remove(key);
        return editor.commit();
    }

    public final boolean hasHomeUrl() {
        return this.homeUrl != null;
    }

    public final String getAppUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.scheme).append("://").append(this.host);
        return sb.toString();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.baseUrl != null ? this.baseUrl : "NO BASE URL").append(" (").append(super.toString()).append(")");
        return sb.toString();
    }
}
