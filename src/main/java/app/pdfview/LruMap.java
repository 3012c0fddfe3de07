/*
 * LinkedHashMap that evicts its eldest entry after each insertion that leaves more than six
 * entries; with accessOrder true, least recently used.
 */
package app.pdfview;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap<K, V> extends LinkedHashMap<K, V> {
    public LruMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > 6;
    }
}
