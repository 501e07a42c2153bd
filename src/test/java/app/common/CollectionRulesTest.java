package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** UpdatableList's merge rules and BoundedSet's order and bound (plain JUnit: no Android class). */
public class CollectionRulesTest {

    /** Equal by key; update copies the value and reports whether it changed. */
    static final class Item implements Updatable<Item>, Comparable<Item> {
        final String key;
        int value;
        int updates;

        Item(String key, int value) {
            this.key = key;
            this.value = value;
        }

        @Override public boolean update(Item other) {
            updates++;
            boolean changed = other.value != value;
            value = other.value;
            return changed;
        }

        @Override public int compareTo(Item o) {
            return key.compareTo(o.key);
        }

        @Override public boolean equals(Object o) {
            // Equality is by key only, so an incoming item with the same key but another value
            // matches the kept element.
            return o instanceof Item && ((Item) o).key.equals(key);
        }

        @Override public int hashCode() {
            return key.hashCode();
        }

        @Override public String toString() {
            return key;
        }
    }

    @Test
    public void updatableListMerge() {
        // Each call is counted, so the tests can tell an element updated with an equal item from
        // one left untouched.
        UpdatableList<Item> list = new UpdatableList<>(0);
        Item b = new Item("b", 1);
        assertTrue(list.addOrUpdateAll(Arrays.asList(b, new Item("a", 1))));
        assertEquals("[a, b]", list.toString()); // sorted after a change

        // Same values, and the same instance: nothing changes, the instance is not updated with itself.
        Item a2 = new Item("a", 1);
        assertFalse(list.addOrUpdateAll(Arrays.asList(b, a2)));
        assertEquals(0, b.updates);
        // The kept "a" is offered the equal a2 once and counts the call, though its value stays 1.
        assertEquals(1, list.get(0).updates);
        assertTrue(list.get(0) != a2); // the existing element is kept

        // A changed value updates the kept element in place.
        Item kept = list.get(0);
        assertTrue(list.addOrUpdateAll(Arrays.asList(new Item("a", 7), b)));
        assertSame(kept, list.get(0));
        assertEquals(7, kept.value);

        // Items absent from the new collection are dropped, new ones added, then sorted.
        assertTrue(list.addOrUpdateAll(Arrays.asList(new Item("c", 1), new Item("a", 7))));
        assertEquals("[a, c]", list.toString());
        assertSame(kept, list.get(0));
        // An empty collection still counts as a change when it empties a non-empty list.
        assertTrue(list.addOrUpdateAll(new ArrayList<>()));
        assertTrue(list.isEmpty());
    }

    @Test
    public void boundedSetOrderAndBound() {
        BoundedSet<String> set = new BoundedSet<>(3);
        assertTrue(set.add("a"));
        assertTrue(set.add("b"));
        assertTrue(set.add("c"));
        assertFalse(set.add("c")); // re-adding the newest changes nothing
        assertTrue(set.add("a")); // an older one moves to the end, nothing evicted
        assertEquals(Arrays.asList("b", "c", "a"), new ArrayList<>(set));
        // The set is full at three (b, c, a), so adding d evicts b, the oldest.
        assertTrue(set.add("d")); // full: the oldest goes
        assertEquals(Arrays.asList("c", "a", "d"), new ArrayList<>(set));
        assertEquals(3, set.size());
        try {
            // A null is refused with a NullPointerException and leaves the three elements in
            // place.
            set.add(null);
            fail("null accepted");
        } catch (NullPointerException expected) {
            assertEquals(3, set.size());
        }
    }
}
