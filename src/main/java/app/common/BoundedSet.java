package app.common;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A simple ordered-bounded set. Re-adding an element moves it to the end of the list; adding a
 * new element to a full set removes the oldest element.
 *
 * @param <E> this parameterized type.
 */
public class BoundedSet<E> extends AbstractSet<E> {

    private final int capacity;
    private final LinkedList<E> items;

    public BoundedSet(int maxSize) {
        capacity = maxSize;
        items = new LinkedList<>();
    }

    @Override
    public boolean add(E e) {
        // Throws NullPointerException for null, so null is never stored.
        e.getClass();
        // Re-adding the newest element changes nothing and returns false.
        if (!items.isEmpty() && items.getLast().equals(e)) {
            return false;
        } else if (!items.remove(e) && items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(e);
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
