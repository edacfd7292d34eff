/*
 * initialize must run before anything else, because it sets the authority and builds the table
 * map. After that the static helpers go through the content resolver into this provider's query,
 * insert, update and delete. Those map the URI to a table and open the current site's database on
 * demand. The current site comes from setCurrentSite, or from Site.getCurrent when none was set,
 * so changing it switches both the database and the cache folder that getFile uses.
 */
package com.welbemex.kurogo.core.kgourl;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.welbemex.kurogo.core.application.KurogoApplication;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import unnamed.CacheState;
import unnamed.CacheTable;
import unnamed.KurogoUrl;
import unnamed.Site;
import unnamed.UrlCacheDbHelper;

/**
 * The response cache of the current site. Each site has its own database (UrlCacheDbHelper) with
 * one ResponseEntry row per cached url, and its own folder of cached bodies and headers. The
 * static methods reach the rows through this provider's content URIs (CacheTable.uri).
 */
public class URLCacheProvider extends ContentProvider {
    private static final String RESPONSE_ENTRY = "ResponseEntry";
    /**
     * Set by initialize from the package name; getType builds its MIME types from it.
     */
    private static String authority;
    /**
     * Maps each table name to its CacheTable. It is built once, and tableName matches URIs against
     * its keys.
     */
    private static HashMap tables;
    private static Site site;
    /**
     * The open helper and the site folder path it was opened for; database compares the two to
     * decide whether to reopen.
     */
    private static UrlCacheDbHelper helper;
    private static String helperDir;

    public static void initialize() {
        authority = KurogoApplication.getInstance().getPackageName() + ".urlcache";
        getTables();
    }

    public static void setCurrentSite(Site current) {
        site = current;
    }

    /**
     * Ready once a site with a base url is set and no site switch or refresh is under way.
     */
    public static boolean isReady() {
        return site != null && site.baseUrl != null && !Site.isSwitching();
    }

    public static String getAuthority() {
        return authority;
    }

    public static String getTablePath(String tableName) {
        return tableName;
    }

    /**
     * Synchronized, so concurrent first callers build the map only once. getCacheState treats
     * udpated as milliseconds and maxAge as seconds.
     */
    public static synchronized HashMap getTables() {
        if (tables == null) {
            HashMap columns = new HashMap();
            columns.put("url", "TEXT");
            columns.put("size", "INTEGER");
            columns.put("udpated", "INTEGER");
            columns.put("contentType", "TEXT");
            columns.put("encoding", "TEXT");
            columns.put("maxAge", "INTEGER");
            tables = new HashMap();
            tables.put(RESPONSE_ENTRY, new CacheTable(RESPONSE_ENTRY, columns));
        }
        return tables;
    }

    private static Site currentSite() {
        return site != null ? site : Site.getCurrent();
    }

    /**
     * The cache file of url in the site's cache folder, named by the url's MD5 digest plus suffix.
     */
    public static File getFile(String url, String suffix) {
        String name;
        try {
            // The digest is read as a positive BigInteger and padded to 32 hex digits, so leading
            // zero bytes are kept and every url gets a name of the same length. A body and its
            // headers differ only by suffix: the bare name versus name + ".headers".
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is turned into an
            // unchecked one instead of being declared.
            throw new IllegalStateException(e);
        }
        return new File(currentSite().getSiteFile("cache"), suffix != null ? name + suffix : name);
    }

    /**
     * NOT_CACHED without a row or a body file; FRESH while the entry's age is below its maxAge;
     * CACHED after that.
     */
    public static int getCacheState(String url) {
        ContentValues entry = queryEntry(url);
        // A row whose body file is gone counts as not cached, so a deleted body forces a fetch
        // even while its metadata remains.
        if (entry == null || !getFile(url, null).exists()) {
            return CacheState.NOT_CACHED;
        }
        // Saved at 1,000,000 ms with maxAge 60, the entry is FRESH before 1,060,000 ms and CACHED
        // from then on.
        long updated = entry.getAsLong("udpated");
        long maxAge = entry.getAsInteger("maxAge");
        return System.currentTimeMillis() < updated + maxAge * 1000L ? CacheState.FRESH : CacheState.CACHED;
    }

    private static ContentResolver resolver() {
        return KurogoApplication.getInstance().getContentResolver();
    }

    private static Uri entryUri() {
        return ((CacheTable) getTables().get(RESPONSE_ENTRY)).uri;
    }

    /**
     * Writes url's metadata, updating its row or adding one.
     */
    public static void saveEntry(KurogoUrl url) {
        ContentValues values = new ContentValues();
        values.put("url", url.url);
        values.put("size", url.getSize());
        values.put("udpated", url.lastUpdated);
        values.put("contentType", url.contentType);
        values.put("encoding", url.encoding);
        values.put("maxAge", url.maxAge);
        // Update runs first and insert only when no row matched, so a url saved again overwrites
        // its row.
        if (resolver().update(entryUri(), values, "url = ?", new String[] { url.url }) == 0) {
            resolver().insert(entryUri(), values);
        }
        // Once the row is written, the url is marked as present and up to date.
        url.missing = false;
        url.needsUpdate = false;
    }

    public static boolean deleteEntry(KurogoUrl url) {
        return resolver().delete(entryUri(), "url = ?", new String[] { url.url }) > 0;
    }

    /**
     * The row stored for url, or null when there is none.
     */
    public static ContentValues queryEntry(String url) {
        Cursor cursor = resolver().query(entryUri(), null, "url = ?", new String[] { url }, null);
        if (cursor == null) {
            return null;
        }
        // Only the first matching row is read, and the cursor is closed on every path, including
        // the early null return.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            return values;
        } finally {
            cursor.close();
        }
    }

    /**
     * Drops the entries whose max age has passed, with their body and headers files.
     */
    public static void clearCache() {
        // The cutoff is passed as a string and cast in SQL. The same condition and the same
        // argument drive both the file loop and the row delete, so the files removed match the
        // rows removed.
        String[] now = { String.valueOf(System.currentTimeMillis()) };
        String expired = "udpated + maxAge * 1000 <= CAST(? AS INTEGER)";
        Cursor cursor = resolver().query(entryUri(), new String[] { "url" }, expired, now, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String url = cursor.getString(0);
                // Files go before rows, and a failed file delete is ignored; getCacheState already
                // treats a row without a body as NOT_CACHED.
                getFile(url, null).delete();
                getFile(url, ".headers").delete();
            }
        } finally {
            cursor.close();
        }
        resolver().delete(entryUri(), expired, now);
    }

    /**
     * The database of the current site, reopened when the site's folder changes.
     */
    private static synchronized SQLiteDatabase database() {
        // Synchronized, so concurrent provider calls share one helper. A switch is detected by
        // folder path, not by Site object: two Site objects with the same folder share the helper.
        // The old helper is closed before the new one opens.
        Site current = currentSite();
        String dir = current.getSiteFile().getPath();
        if (helper == null || !dir.equals(helperDir)) {
            if (helper != null) {
                helper.close();
            }
            helper = new UrlCacheDbHelper(KurogoApplication.getInstance(), current);
            helperDir = dir;
        }
        return helper.getWritableDatabase();
    }

    private static String tableName(Uri uri) {
        // getTablePath returns the name itself, so a URI ending in ResponseEntry maps to that
        // table and any other last segment throws.
        String path = uri.getLastPathSegment();
        for (Map.Entry entry : (Iterable<Map.Entry>) getTables().entrySet()) {
            if (getTablePath((String) entry.getKey()).equals(path)) {
                return (String) entry.getKey();
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; database opens it lazily on the first operation, once a site is
        // known.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = tableName(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        // With a projection map set, the requested column names are translated through the table's
        // columnMap.
        builder.setProjectionMap(((CacheTable) getTables().get(table)).columnMap);
        return builder.query(database(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + authority + "." + tableName(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database().insert(tableName(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure, which is reported as a null URI; otherwise
        // the new row id is appended to the table URI.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database().update(tableName(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database().delete(tableName(uri), selection, selectionArgs);
    }
}
