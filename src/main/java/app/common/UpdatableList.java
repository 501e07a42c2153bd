package app.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class UpdatableList<T extends Updatable<T> & Comparable<T>> extends ArrayList<T> {

    public UpdatableList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Keeps only the given items, adding new ones and updating existing ones, then sorts.
     * Returns whether the list changed.
     */
    public boolean addOrUpdateAll(Collection<T> c) {
        // Drops items absent from c first, using equals, so only matching items remain to be
        // updated.
        boolean changed = retainAll(c);
        ensureCapacity(c.size());
        for (T elem : c) {
            int index = indexOf(elem);
            if (index >= 0) {
                T t = get(index);
                // Skips the update when c holds the same instance that is already in the list.
                if (t != elem && t.update(elem)) {
                    changed = true;
                }
            } else {
                add(elem);
                changed = true;
            }
        }
        // Sorts into natural order only when something changed.
        if (changed) {
            Collections.sort(this);
        }
        return changed;
    }
}
