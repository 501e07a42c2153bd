// Stand-in for the Android support library's LruCache: hands on to the framework's
// android.util.LruCache.
package b.b.c.g;

import android.util.LruCache;

import java.util.Map;

public class g<K, V> extends LruCache<K, V> {

    public g(int maxSize) {
        super(maxSize);
    }

    /** Puts the value under the key, dropping the least recently used entry when full. */
    public V d(K key, V value) {
        return put(key, value);
    }

    /** A copy of the entries, least recently used first. */
    public Map<K, V> g() {
        return snapshot();
    }
}
