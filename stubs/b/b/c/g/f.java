// Stand-in for the Android support library's LongSparseArray: hands on to the framework's
// android.util.LongSparseArray.
package b.b.c.g;

import android.util.LongSparseArray;

public class f<E> extends LongSparseArray<E> {

    public f() {
        super();
    }

    public f(int initialCapacity) {
        super(initialCapacity);
    }

    /** Puts the value under the key, replacing any earlier one. */
    public void a(long key, E value) {
        put(key, value);
    }

    /** The value under the key, or null. */
    public E f(long key) {
        return get(key);
    }

    /** The value under the key, or the given default. */
    public E g(long key, E valueIfKeyNotFound) {
        return get(key, valueIfKeyNotFound);
    }

    /** The key at the index (0 .. k() - 1). */
    public long h(int index) {
        return keyAt(index);
    }

    /** Removes the key's value, if any. */
    public void j(long key) {
        delete(key);
    }

    /** The number of keys held. */
    public int k() {
        return size();
    }

    /** The value at the index (0 .. k() - 1). */
    public E l(int index) {
        return valueAt(index);
    }
}
