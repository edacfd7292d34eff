/*
 * Opens the per-site SQLite database of the URL cache at schema version 3, creating every table
 * the provider lists on first open and migrating the ResponseEntry table when an older file is
 * opened.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welbemex.kurogo.core.kgourl.URLCacheProvider;

import java.io.File;
import java.util.Map;
import java.util.Set;

public final class UrlCacheDbHelper extends SQLiteOpenHelper
{
    public UrlCacheDbHelper(final Context context, final Site site) {
        // The file sits under the path from getSiteFile, so each site gets its own cache database;
        // raising the version number triggers onUpgrade.
        super(context, site.getSiteFile() + File.separator + "KGOURLCache.db", null, 3);
    }
    
    @Override
    public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
        for (final Map.Entry entry : (Set<Map.Entry>) URLCacheProvider.getTables().entrySet()) {
            sqLiteDatabase.execSQL(((CacheTable) entry.getValue()).getCreateTableSql());
        }
    }
    
    @Override
    public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        if (oldVersion < 3 && newVersion >= 3) {
            // recreate the table with the current columns and copy the old rows over
            sqLiteDatabase.execSQL(new StringBuilder("ALTER TABLE ResponseEntry rename to ").append("ResponseEntry_temp").toString());
            final CacheTable cacheTable = (CacheTable) URLCacheProvider.getTables().get("ResponseEntry");
            sqLiteDatabase.execSQL(cacheTable.getCreateTableSql());
            // The same column list from columnMap is used on both sides, so every current column
            // must exist in the old table or the INSERT fails; old columns missing from the new
            // schema are dropped.
            final String join = StringUtils.join(cacheTable.columnMap.keySet(), ",");
            sqLiteDatabase.execSQL("INSERT INTO ResponseEntry( " + join + " ) SELECT " + join + " FROM ResponseEntry_temp");
            sqLiteDatabase.execSQL(new StringBuilder("DROP TABLE ").append("ResponseEntry_temp").toString());
        }
    }
}
