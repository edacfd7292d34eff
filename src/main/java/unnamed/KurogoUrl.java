/*
 * Turns a link string into a typed URL object, moves its _kgourl_ control parameters into params,
 * and decides how the link opens and how its response is cached. The constructor takes the type
 * from the scheme, host, path or _kgourl_type and builds two strings: url, which keeps an added
 * type part and the fragment, and normalizedUrl, which drops them and is what sameUrl compares.
 * getInstance memoizes instances by input string in a static map, and setBaseUrl evicts entries
 * that were resolved against an older base. open and toIntent map the type, plugin and navigation
 * parent onto an intent and the app's activity stacks. writeCache stores the body and the
 * serialized headers as files plus a metadata row through the provider, and loadMetadata and
 * openResponse read them back.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.welbemex.kurogo.core.activity.ModuleActivity;
import com.welbemex.kurogo.core.activity.UrlActivity;
import com.welbemex.kurogo.core.application.KurogoApplication;
import com.welbemex.kurogo.core.kgourl.URLCacheProvider;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KurogoUrl
{
    /**
     * Types for which the constructor adds no _kgourl_type part to url; a _kgourl_type value among
     * them is also kept out of url.
     */
    public static final Set NATIVE_TYPES;
    /**
     * Maps strings passed to getInstance to their instances; several keys can share one instance,
     * so state such as moduleName and cache metadata is shared as well.
     */
    private static final HashMap instances;
    /**
     * Class-wide lock held while writeCache saves or deletes a metadata row.
     */
    private static final Object databaseLock;
    /**
     * Null until getBaseUrl fills it from the current site; setBaseUrl replaces it.
     */
    private static String baseUrl = null;
    /**
     * Per-instance lock held while the body file is opened or deleted.
     */
    private final Object fileLock = new Object();
    public final HashMap params;
    /**
     * url without control parameters, the added type part or the fragment; with a _kgourl_url
     * target, an opaque URI or no scheme it equals url.
     */
    private final String normalizedUrl;
    private String path;
    public String contentType = "text/html";
    public String encoding = "utf-8";
    /**
     * Set by shouldCache from the response headers or by loadMetadata from the stored row.
     */
    public int maxAge = 0;
    public long lastUpdated = 0L;
    private int size = 0;
    /**
     * Set when loadMetadata finds no stored row; nothing here clears it again.
     */
    public boolean missing = false;
    /**
     * Set by writeCache when a write changes size or lastUpdated, before the entry is saved.
     */
    public boolean needsUpdate;
    /**
     * Lets loadMetadata query only once; writeCache resets it after a failed write so the next
     * call reads the row again.
     */
    private boolean metaLoaded;
    public String moduleName;
    public final String url;
    public final String type;
    /**
     * Headers loaded by readHeaders or built by writeCache; once set, readHeaders returns it
     * without reading the file.
     */
    private Map headers;
    
    static {
        (NATIVE_TYPES = new HashSet()).add("external");
        KurogoUrl.NATIVE_TYPES.add("native_app");
        KurogoUrl.NATIVE_TYPES.add("native_plugin");
        KurogoUrl.NATIVE_TYPES.add("share");
        KurogoUrl.NATIVE_TYPES.add("email");
        KurogoUrl.NATIVE_TYPES.add("phone");
        KurogoUrl.NATIVE_TYPES.add("sms");
        instances = new HashMap();
        databaseLock = new Object();
    }
    
    public KurogoUrl(String rawUrl) {
        super();
        this.needsUpdate = false;
        this.metaLoaded = false;
        String type = "external";
        boolean hasTypeParam = false;
        // Read once up front; the relative-path and index checks below compare against this value.
        final String baseUrl = getBaseUrl();
        // A path starting with / is resolved against the current site's app URL and treated as
        // web; other absolute URLs are web only when they start with the base URL, else external.
        if (rawUrl.startsWith("/")) {
            rawUrl = StringUtils.trimTrailing(Site.getCurrent().appUrl, "/") + rawUrl;
            type = "web";
        }
        else if (rawUrl.startsWith(baseUrl)) {
            type = "web";
        }
        this.params = new HashMap();
        final Uri uri = Uri.parse(rawUrl);
        final ArrayList<String> queryParts = new ArrayList<String>();
        final ArrayList<String> typeParts = new ArrayList<String>();
        String targetUrl = null;
        if (uri.getEncodedQuery() != null) {
            // _kgourl_ parameters are collected separately; the other query parts make up the normalized URL
            String[] parts;
            for (int length = (parts = uri.getEncodedQuery().split("&")).length, i = 0; i < length; ++i) {
                final String part = parts[i];
                // Keys starting with _kgourl_lat or _kgourl_lon are not control parameters: they
                // stay in the query and so in normalizedUrl.
                if (part.startsWith("_kgourl_") && !part.startsWith("_kgourl_lat") && !part.startsWith("_kgourl_lon")) {
                    final int index;
                    // A control parameter with no value is dropped entirely, from params and
                    // from the URL.
                    if ((index = part.indexOf('=')) == -1) {
                        continue;
                    }
                    final String key = part.substring(0, index);
                    final String value = part.substring(index + 1);
                    this.params.put(key, value);
                    if (key.equals("_kgourl_type")) {
                        // A non-native type value is carried into url in its original encoded
                        // form; a native one is kept only in params and type.
                        if (!KurogoUrl.NATIVE_TYPES.contains(value)) {
                            typeParts.add(part);
                        }
                        // When _kgourl_type appears twice, the later value wins in both type and
                        // params.
                        type = value;
                        hasTypeParam = true;
                    }
                    else {
                        // Every other control parameter lives only in params and leaves both URLs.
                        if (!key.equals("_kgourl_url")) {
                            continue;
                        }
                        try {
                            // The decoded target replaces the whole URL further down, so the rest
                            // of the query, the fragment and any type part are discarded.
                            targetUrl = URLDecoder.decode(value, "UTF-8");
                        }
                        catch (UnsupportedEncodingException ex) {
                            Log.e("UrlUtils", "Invalid encoding!");
                            targetUrl = value;
                        }
                    }
                }
                else {
                    queryParts.add(part);
                }
            }
        }
        final String scheme;
        // Without a scheme the input is kept verbatim and typed unknown, though params have
        // already been filled.
        if ((scheme = uri.getScheme()) == null) {
            Logger.warn("KurogoURL", "Scheme not found on URL " + rawUrl);
            this.url = rawUrl;
            this.normalizedUrl = rawUrl;
            this.type = "unknown";
            return;
        }
        if (scheme.equals("kgo")) {
            type = uri.getHost();
        }
        else if (!uri.isHierarchical()) {
            if (scheme.equals("tel")) {
                type = "phone";
            }
            else if (scheme.equals("mailto")) {
                type = "email";
            }
            else if (scheme.equals("sms")) {
                type = "sms";
            }
            targetUrl = rawUrl;
        }
        this.type = type;
        if (!hasTypeParam && !KurogoUrl.NATIVE_TYPES.contains(this.type)) {
            typeParts.add("_kgourl_type=" + this.type);
        }
        // A _kgourl_url target or an opaque URI is used verbatim for both URLs.
        if (targetUrl != null) {
            this.url = targetUrl;
            this.normalizedUrl = targetUrl;
            return;
        }
        final StringBuilder sb = new StringBuilder();
        // kgo links are rebuilt on the site base URL, dropping the kgo host and keeping the path.
        if (scheme.equals("kgo")) {
            sb.append(getBaseUrl());
        }
        else {
            sb.append(scheme).append("://").append(uri.getHost());
            if (uri.getPort() != -1) {
                sb.append(':').append(uri.getPort());
            }
        }
        if (uri.getPath() != null) {
            sb.append(uri.getPath());
            final String builtUrl = sb.toString();
            if (builtUrl.startsWith(baseUrl)) {
                final String relativePath;
                if ((relativePath = StringUtils.trimChars(builtUrl.substring(baseUrl.length()), "/")).length() > 0 && !relativePath.contains("/")) {
                    sb.append(builtUrl.endsWith("/") ? "index" : "/index");
                }
            }
        }
        // count runs across both loops so the type parts continue with & after the ordinary query.
        int count = 0;
        for (final String queryPart : queryParts) {
            sb.append((count == 0) ? '?' : '&');
            sb.append(queryPart);
            ++count;
        }
        // Snapshot taken before the type parts and fragment, so those never affect sameUrl.
        this.normalizedUrl = sb.toString();
        for (final String typePart : typeParts) {
            sb.append((count == 0) ? '?' : '&');
            sb.append(typePart);
            ++count;
        }
        if (uri.getFragment() != null) {
            sb.append('#').append(uri.getFragment());
        }
        this.url = sb.toString();
    }
    
    /**
     * Returns the memoized instance for this exact string, or builds one. A new instance gives way
     * to one already stored under its url, suffixed with ___ and the navigation parent when it has
     * one, if that instance has equal params. Only the input string becomes a key, so such reuse
     * happens only when an earlier call passed that url string itself. Null input returns null.
     */
    public static KurogoUrl getInstance(final String urlString) {
        if (urlString == null) {
            return null;
        }
        KurogoUrl kurogoUrl;
        if ((kurogoUrl = (KurogoUrl) KurogoUrl.instances.get(urlString)) == null) {
            final KurogoUrl created = new KurogoUrl(urlString);
            final String url = created.url;
            String key;
            if (created.getNavigationParent() != null) {
                key = url + "___" + created.getNavigationParent();
            }
            else {
                key = url;
            }
            if (KurogoUrl.instances.get(key) != null && ((KurogoUrl) KurogoUrl.instances.get(key)).params.equals(created.params)) {
                kurogoUrl = (KurogoUrl) KurogoUrl.instances.get(key);
            }
            else {
                kurogoUrl = created;
            }
            synchronized (KurogoUrl.instances) {
                KurogoUrl.instances.put(urlString, kurogoUrl);
                return kurogoUrl;
            }
        }
        return kurogoUrl;
    }
    
    /**
     * Returns false unless the marker occurs anywhere in the string; otherwise switches to the
     * site URL taken from it, trailing slash removed, passing whether the link's type is app.
     */
    public static boolean handleSiteSwitch(final String urlString, final ModuleActivity moduleActivity) {
        if (!urlString.contains("_kgourl_siteswitch")) {
            return false;
        }
        Site.getCurrent().switchSite(StringUtils.trimTrailing(IntentUtils.extractSiteUrl(urlString), "/"), moduleActivity, getInstance(urlString).type.equals("app"));
        return true;
    }
    
    /**
     * Links that differ only in control parameters, the added type part or the fragment compare
     * equal; a null on either side gives false.
     */
    public static boolean sameUrl(final String first, final String second) {
        final KurogoUrl instance;
        if ((instance = getInstance(first)) != null) {
            final KurogoUrl other = getInstance(second);
            if (other != null) {
                return instance.normalizedUrl.equals(other.normalizedUrl);
            }
        }
        return false;
    }
    
    public static boolean isOpenableInApp(final String urlString) {
        return !urlString.startsWith("/") && (urlString.startsWith("kgo") ? !urlString.startsWith("kgo://web") : (!urlString.startsWith(getBaseUrl()) || !urlString.contains("_kgourl_type=web"))) && !urlString.contains("_kgourl_externalbrowser=1");
    }
    
    /**
     * Eviction happens only when the old and new base are both non-null and differ, so the first
     * call evicts nothing; null clears the base and the next getBaseUrl reloads it from the site.
     */
    public static void setBaseUrl(final String base) {
        if (base != null && KurogoUrl.baseUrl != null && !KurogoUrl.baseUrl.equals(base)) {
            // drop cached instances that were resolved against the previous base URL
            final Set<String> keys = new HashSet<String>(KurogoUrl.instances.keySet());
            synchronized (KurogoUrl.instances) {
                for (final String key : keys) {
                    if (key.startsWith("kgo://") || key.startsWith("/")) {
                        KurogoUrl.instances.remove(key);
                    }
                }
            }
        }
        KurogoUrl.baseUrl = base;
    }
    
    private static String getBaseUrl() {
        if (KurogoUrl.baseUrl == null) {
            setBaseUrl(Site.getCurrent().baseUrl);
        }
        return KurogoUrl.baseUrl;
    }
    
    /**
     * Applies only to web and external links carrying _kgourl_nativeplugin. The value is
     * URI-decoded and its first non-empty path segment names the plugin, e.g. /myplugin/run gives
     * myplugin, looked up by name and then by class key; with no path both lookups use null.
     */
    private PluginInfo getNativePlugin() {
        String pluginName = null;
        if (this.type.equals("web") || this.type.equals("external")) {
            final String pluginUrl = (String) this.params.get("_kgourl_nativeplugin");
            if (pluginUrl != null) {
                final StringNavLink stringNavLink = new StringNavLink(Uri.decode(pluginUrl));
                final CacheManager cacheManager = KurogoApplication.getCacheManager();
                final String path;
                if ((path = Uri.parse(stringNavLink.rawUrl).getPath()) != null) {
                    String[] segments;
                    int length;
                    int i = 0;
                    while (i < (length = (segments = path.split("/")).length)) {
                        if (segments[i].length() > 0) {
                            pluginName = segments[i];
                            break;
                        }
                        ++i;
                    }
                }
                PluginInfo pluginInfo;
                if ((pluginInfo = (PluginInfo)cacheManager.pluginsByName.get(pluginName)) == null) {
                    pluginInfo = (PluginInfo)cacheManager.pluginsByClass.get(pluginName);
                }
                return pluginInfo;
            }
        }
        return null;
    }
    
    /**
     * The lock covers only the opening; the caller owns the stream and must close it. A missing
     * file throws FileNotFoundException.
     */
    private InputStream openCacheStream() throws FileNotFoundException {
        synchronized (this.fileLock) {
            final File cacheFile = this.getCacheFile();
            return new BufferedInputStream(new FileInputStream(cacheFile));
        }
    }
    
    /**
     * Reads the serialized map from the headers file once and keeps it; any read failure or
     * unknown class returns the current field, which is null when nothing was loaded.
     */
    private Map readHeaders() {
        if (this.headers != null) {
            return this.headers;
        }
        try {
            final File headersFile = this.getHeadersFile();
            final FileInputStream in = new FileInputStream(headersFile);
            final ObjectInputStream objectInputStream;
            try {
                objectInputStream = new ObjectInputStream(new BufferedInputStream(in));
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                this.headers = (HashMap)objectInputStream.readObject();
                return this.headers;
            }
            catch (ClassNotFoundException ex) {
                return this.headers;
            }
            finally {
                objectInputStream.close();
            }
        }
        catch (StreamCorruptedException ex2) {
            return this.headers;
        }
        catch (IOException ex3) {
            return this.headers;
        }
    }
    
    private File getHeadersFile() {
        return URLCacheProvider.getFile(this.url, ".headers");
    }
    
    /**
     * Fills the fields from the provider row for url; with no row the defaults stay and missing is
     * set. Either way, later calls return at once until metaLoaded is reset.
     */
    private void loadMetadata() {
        if (!this.metaLoaded) {
            final ContentValues values = URLCacheProvider.queryEntry(this.url);
            if (values != null) {
                this.size = values.getAsInteger("size");
                this.lastUpdated = values.getAsLong("udpated");
                this.contentType = values.getAsString("contentType");
                this.encoding = values.getAsString("encoding");
                this.maxAge = values.getAsInteger("maxAge");
            }
            else {
                this.missing = true;
            }
            this.metaLoaded = true;
        }
    }
    
    /**
     * Returns null when the provider reports NOT_CACHED; otherwise a 200 response over the body
     * file with the stored type, encoding, date and max age, and the headers only when asked. The
     * caller owns the stream; a row without its body file throws FileNotFoundException.
     */
    public final HttpResponse openResponse(final boolean withHeaders) throws FileNotFoundException {
        this.loadMetadata();
        HttpResponse httpResponse = null;
        if (URLCacheProvider.getCacheState(this.url) != CacheState.NOT_CACHED) {
            final InputStream openCacheStream = this.openCacheStream();
            HttpResponse response;
            if (withHeaders) {
                response = new HttpResponse(openCacheStream, this.readHeaders());
            }
            else {
                response = new HttpResponse(openCacheStream, null);
            }
            response.statusCode = 200;
            response.mimeType = this.contentType;
            response.encoding = this.encoding;
            response.lastModified = this.lastUpdated;
            response.maxAge = this.maxAge;
            httpResponse = response;
        }
        return httpResponse;
    }
    
    /**
     * Picks the first that applies: a service plugin intent; the launch intent of the package in
     * _kgourl_nativeappreference for native_app; an in-app module intent unless the type is email,
     * phone or sms or the external browser flag is true or 1; else a VIEW intent, or SENDTO for
     * email. A native_app whose package has no launch intent falls through to the in-app intent.
     */
    public final Intent toIntent(final Context context) {
        final PluginInfo nativePlugin;
        // A service plugin, Service or IntentService, takes precedence over every type.
        // IS_SERVICE_COMPONENT tells open to start a service instead of an activity.
        if ((nativePlugin = this.getNativePlugin()) != null && !(nativePlugin instanceof ActivityPluginInfo)) {
            final Class pluginClass = nativePlugin.getPluginClass();
            final Intent intent;
            (intent = new Intent(context, pluginClass)).putExtra("IS_SERVICE_COMPONENT", true);
            intent.putExtra("url", (String) this.params.get("_kgourl_nativeplugin"));
            return intent;
        }
        final boolean isContact = this.type.equals("email") || this.type.equals("phone") || this.type.equals("sms");
        if (this.type.equals("native_app")) {
            final String packageName = (String) this.params.get("_kgourl_nativeappreference");
            final PackageManager packageManager;
            if ((packageManager = context.getPackageManager()) != null) {
                final Intent launchIntentForPackage;
                if ((launchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName)) != null) {
                    return launchIntentForPackage;
                }
            }
        }
        if (!isContact) {
            final String externalBrowser = (String) this.params.get("_kgourl_externalbrowser");
            if (!"true".equals(externalBrowser) && !"1".equals(externalBrowser)) {
                // The calling module's group is used only when there is no navigation parent;
                // otherwise the site's page for this link names the module. moduleName stays set
                // on the shared instance, so later calls keep the first value found.
                if (context instanceof ModuleActivity && this.getNavigationParent() == null) {
                    this.moduleName = ((ModuleActivity)context).navGroupId;
                }
                if (this.moduleName == null) {
                    final NavMenuItem page;
                    if ((page = Site.getCurrent().findPage(this)) != null) {
                        this.moduleName = page.url;
                    }
                }
                return ModuleActivity.createIntent(context, this.getActivityClass(), this, this.moduleName);
            }
        }
        final String url = this.url;
        Intent externalIntent;
        if (this.type.equals("email")) {
            externalIntent = new Intent("android.intent.action.SENDTO", Uri.parse(url));
        }
        else {
            externalIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        }
        final PackageManager packageManager;
        // When no activity handles the intent, the url string itself is tried as a package name.
        if ((packageManager = context.getPackageManager()) != null && packageManager.resolveActivity(externalIntent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            // This may be null when no such package exists, and open then returns false.
            externalIntent = packageManager.getLaunchIntentForPackage(url);
        }
        return externalIntent;
    }
    
    /**
     * Parsed lazily from url and cached; null when url has no path.
     */
    public final String getPath() {
        if (this.path == null) {
            this.path = Uri.parse(this.url).getPath();
        }
        return this.path;
    }
    
    /**
     * With synchronous true the write runs on the calling thread, otherwise on a new
     * minimum-priority thread. Either way writeCache consumes and closes inputStream, so the
     * caller must not read or close it afterwards.
     */
    public final void cacheResponseAsync(final InputStream inputStream, final HttpResponse httpResponse, final boolean synchronous) {
        if (synchronous) {
            this.writeCache(inputStream, httpResponse.headers, httpResponse.mimeType, httpResponse.encoding);
            return;
        }
        final Thread thread = new Thread() {
            @Override
            public final void run() {
                KurogoUrl.this.writeCache(inputStream, httpResponse.headers, httpResponse.mimeType, httpResponse.encoding);
            }
        };
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    /**
     * Returns false only when shouldCache refuses the response, after closing the stream; once a
     * write is attempted it returns true whether or not it succeeded, so a true result does not
     * mean the entry was stored.
     */
    public final boolean writeCache(final InputStream inputStream, final Map map, final String contentType, final String encoding) {
        if (!this.shouldCache(map)) {
            try {
                inputStream.close();
            }
            catch (IOException ex) {}
            return false;
        }
        // Explicit arguments win over header values; when no encoding is found, splitContentType
        // divides the content type into a type and an encoding.
        this.contentType = ((contentType != null) ? contentType : HttpDateUtils.getContentType(map));
        this.encoding = ((encoding != null) ? encoding : HttpDateUtils.getContentEncoding(map));
        if (this.encoding == null && this.contentType != null) {
            final String[] splitContentType = HttpDateUtils.splitContentType(this.contentType);
            this.contentType = splitContentType[0];
            this.encoding = splitContentType[1];
        }
        Date date;
        // The response Date header, or now when it is absent, becomes lastUpdated on success.
        if ((date = HttpDateUtils.parseDateHeader("Date", map)) == null) {
            date = new Date();
        }
        // Each header value must be a Collection of strings; it is copied into an ArrayList so the
        // serialized map holds its own lists.
        this.headers = new HashMap<String, ArrayList<String>>();
        for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            this.headers.put(entry.getKey(), new ArrayList<String>((Collection<? extends String>)entry.getValue()));
        }
        int bytesWritten = 0;
        boolean copied = false;
        boolean written;
        try {
            // The body is written and closed before the headers file is opened, so an open failure
            // there leaves a body file behind for the cleanup below.
            final FileOutputStream fileOutputStream = new FileOutputStream(this.getCacheFile());
            // Copies in 1024-byte chunks and counts the bytes for the size column; e.g. a
            // 2500-byte body takes at least three reads and stores size 2500.
            final byte[] buffer = new byte[1024];
            try {
                int read;
                // A read or write error ends the copy, and the entry is then deleted below.
                while ((read = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, read);
                    bytesWritten += read;
                }
                fileOutputStream.flush();
                copied = true;
            }
            catch (IOException ex3) {}
            try {
                fileOutputStream.close();
            }
            catch (IOException ex4) {}
            final FileOutputStream headersStream = new FileOutputStream(this.getHeadersFile());
            final BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(headersStream);
            try {
                // The headers file is written even when the body copy failed; a failed
                // serialization is ignored and does not change the result.
                final ObjectOutputStream objectOutputStream = new ObjectOutputStream(bufferedOutputStream);
                try {
                    objectOutputStream.writeObject(this.headers);
                }
                catch (IOException ex5) {}
                objectOutputStream.close();
            }
            catch (IOException ex6) {
                try {
                    bufferedOutputStream.close();
                }
                catch (IOException ex7) {}
            }
            try {
                headersStream.close();
            }
            catch (IOException ex8) {}
            // Failing to open one of the files, or to copy the body, counts as a failed write.
            written = copied;
        }
        catch (FileNotFoundException ex) {
            written = false;
        }
        try {
            inputStream.close();
        }
        catch (IOException ex2) {}
        if (written) {
            // Loading first makes the comparison run against the stored row; e.g. stored size 500
            // and a new 620-byte body set size to 620 and needsUpdate before saveEntry.
            synchronized (KurogoUrl.databaseLock) {
                this.loadMetadata();
                if (this.size != bytesWritten) {
                    this.size = bytesWritten;
                    this.needsUpdate = true;
                }
                final long time = date.getTime();
                if (this.lastUpdated != time) {
                    this.lastUpdated = time;
                    this.needsUpdate = true;
                }
                URLCacheProvider.saveEntry(this);
            }
            return true;
        }
        // Metadata is forced to reload, and the row and the headers file are removed only when the
        // body file existed and was deleted; if the body file is absent, nothing else is touched.
        this.metaLoaded = false;
        final File staleFile = this.getCacheFile();
        synchronized (this.fileLock) {
            if (staleFile.exists() && staleFile.delete()) {
                synchronized (KurogoUrl.databaseLock) {
                    if (!URLCacheProvider.deleteEntry(this)) {
                        Log.e("KurogoCache", "Couldn't delete record from database " + this.url.toString());
                    }
                }
                final File headersFile;
                if ((headersFile = this.getHeadersFile()).exists() && !headersFile.delete()) {
                    Logger.warn("KurogoCache", "Couldn't remove cached headers for " + this.url.toString());
                }
            }
            else if (staleFile.exists()) {
                Logger.warn("KurogoCache", "Couldn't remove cache for " + this.url.toString());
            }
        }
        return true;
    }
    
    /**
     * Refuses any response with an Access-Control-Allow-Origin header, whatever its value, or with
     * a parsed max age of zero or less; only an accepted response updates maxAge, e.g. 300 gives
     * maxAge 300.
     */
    public final boolean shouldCache(final Map map) {
        if (map.get("Access-Control-Allow-Origin") != null) {
            return false;
        }
        final int parseMaxAge;
        if ((parseMaxAge = HttpDateUtils.parseMaxAge(map)) <= 0) {
            return false;
        }
        this.maxAge = parseMaxAge;
        return true;
    }
    
    /**
     * Returns false when the URL was handled without a new activity: a site switch, reuse of the
     * current web view, navigateTo, or a link that no app on the device handles. For a named
     * navigation parent, it is false when popping to that parent succeeded; otherwise true.
     */
    public final boolean open(Context context) {
        boolean result = true;
        final boolean isExternal = this.type.equals("external");
        // A download link is handed off before any other check and counts as opened.
        if (this.params.get("_kgourl_download") != null) {
            IntentUtils.openDownload(context, this.url);
            return true;
        }
        // A site switch that succeeds restarts the startup activity and stops here; if switchTo
        // returns false, the link opens normally.
        if (this.params.get("_kgourl_siteswitch") != null) {
            final String siteUrl = StringUtils.trimTrailing(IntentUtils.extractSiteUrl(this.url), "/");
            if (Site.getCurrent().switchTo(siteUrl, this.type.equals("app"))) {
                KurogoApplication.startStartUpActivity(KurogoApplication.getInstance().currentActivity);
                return false;
            }
        }
        final Intent intent = this.toIntent(context);
        // No app on the device handles the link: nothing opens.
        if (intent == null) {
            return false;
        }
        Context topActivity = null;
        // Navigation parents are honoured only for web and external links; other types start the
        // intent from the given context.
        if (this.type.equals("web") || isExternal) {
            final Class activityClass = this.getActivityClass();
            final String navigationParent = this.getNavigationParent();
            if (navigationParent != null) {
                if (navigationParent.equals("current")) {
                    final ModuleActivity topModuleActivity;
                    // Reuse needs both the top activity and this link's activity class to be the
                    // web view class; it then loads url in place with the page, reload and
                    // bottom-bar flags cleared and flushes the bridge.
                    if ((topModuleActivity = KurogoApplication.getInstance().getTopModuleActivity()) instanceof KgouiWebViewActivity && activityClass.equals(KgouiWebViewActivity.class)) {
                        final KgouiWebViewActivity kgouiWebViewActivity;
                        (kgouiWebViewActivity = (KgouiWebViewActivity)topModuleActivity).pageLoaded = false;
                        kgouiWebViewActivity.forceReload = false;
                        kgouiWebViewActivity.bottomBarEnabled = false;
                        kgouiWebViewActivity.setCurrentUrl(this.url);
                        kgouiWebViewActivity.loadPage(false);
                        if (kgouiWebViewActivity.bridge != null) {
                            kgouiWebViewActivity.bridge.flush();
                        }
                        return false;
                    }
                    // replace the top activity with the new one
                    final KurogoApplication application = KurogoApplication.getInstance();
                    // The top entry is removed from both stacks at the same index, which requires
                    // the two stacks to stay aligned, and is finished before the new intent starts
                    // from the given context.
                    final int size;
                    if ((size = application.activityStack.size()) > 0) {
                        final ModuleActivity moduleActivity = (ModuleActivity)application.activityStack.get(size - 1);
                        application.activityStack.remove(size - 1);
                        application.urlStack.remove(size - 1);
                        moduleActivity.finish();
                    }
                }
                else if (navigationParent.equals("none")) {
                    KurogoApplication.getInstance().navigateTo(this, activityClass);
                    return false;
                }
                else if (navigationParent.equals("module")) {
                    final KurogoApplication application = KurogoApplication.getInstance();
                    final int last;
                    // Needs at least two stack entries. The stack is popped to the top activity's
                    // loadedUrl; if that fails, the app goes home and reopens loadedUrl through a
                    // recursive open on the new top module activity.
                    if ((last = application.urlStack.size() - 1) > 0) {
                        final ModuleActivity moduleActivity;
                        if ((moduleActivity = (ModuleActivity)application.activityStack.get(last)) != null) {
                            final String loadedUrl;
                            if ((loadedUrl = moduleActivity.loadedUrl) != null && !application.popStackTo(loadedUrl, false)) {
                                application.navigateHome(false);
                                final ModuleActivity topModuleActivity;
                                if ((topModuleActivity = application.getTopModuleActivity()) != null) {
                                    getInstance(loadedUrl).open(topModuleActivity);
                                }
                            }
                        }
                    }
                    topActivity = KurogoApplication.getInstance().getTopActivity();
                }
                else if (navigationParent.equals("site")) {
                    // Returns to the site home first; the intent then starts from whatever
                    // activity is on top.
                    KurogoApplication.getInstance().navigateHome(false);
                    topActivity = KurogoApplication.getInstance().getTopActivity();
                    if (topActivity == null) {
                        // no activity is on top yet; retry once one is available
                        TaskScheduler.schedule(new Runnable() {
                            @Override
                            public final void run() {
                                final Context topActivity;
                                if ((topActivity = KurogoApplication.getInstance().getTopActivity()) != null) {
                                    // The retry builds the intent anew through toIntent on the
                                    // activity found after one second, while open has already
                                    // returned true.
                                    topActivity.startActivity(KurogoUrl.this.toIntent(topActivity));
                                }
                            }
                        }, 1000);
                        return true;
                    }
                }
                else {
                    // A successful pop makes the result false, yet the intent still starts below.
                    result = !KurogoApplication.getInstance().popStackTo(navigationParent, false);
                    topActivity = KurogoApplication.getInstance().getTopActivity();
                }
            }
        }
        // The top activity found above, when there is one, replaces the caller's context as the
        // starter.
        if (topActivity != null) {
            context = topActivity;
        }
        // The flag that toIntent sets for service plugins selects startService.
        if (intent.getBooleanExtra("IS_SERVICE_COMPONENT", false)) {
            context.startService(intent);
        }
        else {
            context.startActivity(intent);
        }
        return result;
    }
    
    /**
     * Strips the site basePath and slashes, then splits at the first slash: /s/news/item/5 with
     * basePath /s gives [news, item/5], /s/news gives [news, index] and /s gives [null, null]. A
     * path outside basePath keeps its leading slash, so /x/y gives an empty module and page x/y.
     */
    public final String[] splitSitePath() {
        String module = null;
        String sitePath = this.getPath();
        final String basePath;
        if ((basePath = Site.getCurrent().basePath) != null && sitePath.startsWith(basePath)) {
            sitePath = StringUtils.trimChars(sitePath.substring(basePath.length()), "/");
        }
        String page;
        final int slash;
        // Only the first slash splits, so page may contain further slashes.
        if ((slash = sitePath.indexOf('/')) != -1) {
            module = sitePath.substring(0, slash);
            page = sitePath.substring(slash + 1);
        }
        else if (sitePath.length() > 0) {
            module = sitePath;
            page = "index";
        }
        else {
            page = null;
        }
        return new String[] { module, page };
    }
    
    /**
     * Raw encoded value; open treats current, none, module and site specially and any other value
     * as a stack entry to pop to.
     */
    public final String getNavigationParent() {
        return (String) this.params.get("_kgourl_navigationparent");
    }
    
    /**
     * Loads metadata first; 0 when no row exists.
     */
    public final int getSize() {
        this.loadMetadata();
        return this.size;
    }
    
    /**
     * A native plugin yields its class for activity plugins and null for service plugins; without
     * one, web links not marked for download use the web view and every other link uses
     * UrlActivity.
     */
    public final Class getActivityClass() {
        final PluginInfo nativePlugin;
        Class activityClass;
        if ((nativePlugin = this.getNativePlugin()) != null) {
            activityClass = null;
            if (!(nativePlugin instanceof ActivityPluginInfo)) {
                return activityClass;
            }
            activityClass = nativePlugin.getPluginClass();
        }
        else {
            if (this.type.equals("web") && this.params.get("_kgourl_download") == null) {
                return KgouiWebViewActivity.class;
            }
            activityClass = UrlActivity.class;
        }
        return activityClass;
    }
    
    /**
     * The body file, keyed by url like the headers file, which adds the .headers suffix.
     */
    public final File getCacheFile() {
        return URLCacheProvider.getFile(this.url, null);
    }
    
    @Override
    public String toString() {
        return "KGOURL: " + this.url;
    }
}
