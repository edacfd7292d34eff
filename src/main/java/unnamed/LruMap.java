/*
 * Keeps String-keyed entries in least-recently-used order and drops the oldest once the size
 * exceeds maxSize.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap extends LinkedHashMap {
    private int maxSize;

    public LruMap(int maxSize) {
        this.maxSize = maxSize;
    }

    public final Object putMoveToEnd(String key, Object value) {
        // Removing before reinserting moves the key to the end, because insertion order ignores a
        // put on an existing key.
        if (this.containsKey(key)) {
            this.remove(key);
        }

        return super.put(key, value);
    }

    @Override
    public final Object get(Object key) {
        Object value;
        if (this.containsKey(key)) {
            value = super.get(key);
            this.putMoveToEnd((String) key, value);
            return value;
        } else {
            return null;
        }
    }

    @Override
    public final Object put(Object key, Object value) {
        return this.putMoveToEnd((String) key, value);
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each insert. With maxSize 2, putting a and b, reading a, then putting c
        // evicts b.
        return this.size() > this.maxSize;
    }
}
