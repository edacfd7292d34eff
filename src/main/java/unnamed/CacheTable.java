/*
 * Describes one table of the URL cache database: its name, a map from column name to SQL type, a
 * content URI built from the provider's authority and table path, and the CREATE TABLE statement.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.welbemex.kurogo.core.kgourl.URLCacheProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CacheTable
{
    private final String tableName;
    private final HashMap columns;
    public final HashMap columnMap;
    public final Uri uri;
    
    public CacheTable(final String tableName, final HashMap columns) {
        super();
        this.tableName = tableName;
        this.columns = columns;
        (this.columnMap = new HashMap()).put("_id", "_id");
        for (final Map.Entry entry : (Set<Map.Entry>) this.columns.entrySet()) {
            this.columnMap.put(entry.getKey(), entry.getKey());
        }
        this.uri = Uri.parse("content://" + URLCacheProvider.getAuthority() + "/" + URLCacheProvider.getTablePath(this.tableName));
    }
    
    public final String getCreateTableSql() {
        final ArrayList<String> list = new ArrayList<String>();
        list.add("_id INTEGER");
        for (final Map.Entry entry : (Set<Map.Entry>) this.columns.entrySet()) {
            list.add((String) entry.getKey() + " " + (String) entry.getValue());
        }
        // With columns {url=TEXT} this yields CREATE TABLE IF NOT EXISTS name (_id INTEGER,  url
        // TEXT); other columns follow in HashMap order.
        return "CREATE TABLE IF NOT EXISTS " + this.tableName + " (" + TextUtils.join(",  ", list) + ");";
    }
}
