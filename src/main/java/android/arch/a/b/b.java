package android.arch.a.b;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Linked list of entries with map-like access by key. Open iterators are kept in a weak map
 * and are updated when an entry is removed. Adding new elements is O(1). Removing is O(N).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class b<K, V> implements Iterable<Map.Entry<K, V>> {
    // first entry
    private c<K, V> a;
    // last entry
    private c<K, V> b;
    // open iterators that must be told about removed entries
    private WeakHashMap<f<K, V>, Boolean> c = new WeakHashMap<>();
    // number of entries
    private int d = 0;

    /**
     * Returns the node with the given key, or null if there is none.
     */
    protected c<K, V> a(K key) {
        // Walks from the first entry, so lookup is O(N); the first node whose key equals the given
        // key wins.
        c<K, V> node = a;
        while (node != null) {
            if (node.a.equals(key)) {
                break;
            }
            node = node.c;
        }
        return node;
    }

    /**
     * If some prior value with 'key' is in a map, method returns this value, in other case,
     * it puts the new value and returns null
     */
    public V a(@NonNull K key, @NonNull V v) {
        // An existing value wins: the new value is not stored and the entry keeps its place in the
        // order.
        c<K, V> entry = a(key);
        if (entry != null) {
            return entry.b;
        }
        b(key, v);
        return null;
    }

    /**
     * Appends at the tail without checking for an existing key, so callers that need unique keys
     * look the key up first, as a(K, V) does.
     */
    protected final c<K, V> b(@NonNull K key, @NonNull V v) {
        c<K, V> entry = new c<>(key, v);
        d++;
        // Empty list: the new node becomes both the first and the last entry.
        if (b == null) {
            a = entry;
            b = a;
            return entry;
        }
        b.c = entry;
        entry.d = b;
        b = entry;
        return entry;
    }

    /**
     * Removes the entry for the key and returns its value, or null if the key is absent.
     */
    public V b(@NonNull K key) {
        c<K, V> toRemove = a(key);
        if (toRemove == null) {
            return null;
        }
        d--;
        // Iterators are told before any link changes, because they step past the removed node
        // through its own next and previous links.
        if (!c.isEmpty()) {
            for (f<K, V> iter : c.keySet()) {
                iter.a_(toRemove);
            }
        }

        // With no previous node the removed entry was first, so the head moves to its successor.
        // The tail is handled the same way below.
        if (toRemove.d != null) {
            toRemove.d.c = toRemove.c;
        } else {
            a = toRemove.c;
        }

        if (toRemove.c != null) {
            toRemove.c.d = toRemove.d;
        } else {
            b = toRemove.d;
        }

        // The detached node keeps no links into the list.
        toRemove.c = null;
        toRemove.d = null;
        return toRemove.b;
    }

    /**
     * @return number of elements in map
     */
    public final int a() {
        return d;
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // Held weakly so removals can adjust it while the caller still uses it. Its end is fixed
        // to the current last entry, so entries added later are not visited.
        a_2<K, V> iterator = new a_2<>(a, b);
        c.put(iterator, false);
        return iterator;
    }

    /**
     * creates new descending iterator. iterator is not affected by new elements in Map.
     */
    public final Iterator<Map.Entry<K, V>> b() {
        b_3<K, V> iterator = new b_3<>(b, a);
        c.put(iterator, false);
        return iterator;
    }

    /**
     * creates new ascending iterator. Iterator is affected by new elements in Map.
     */
    public final d c() {
        // This iterator reads the live head and next links on each step, so entries appended later
        // are reached.
        d result = new d();
        c.put(result, false);
        return result;
    }

    /**
     * Returns {@link Map.Entry} with the eldest key in the map.
     */
    public final Map.Entry<K, V> d() {
        return a;
    }

    /**
     * Returns {@link Map.Entry} with the newest key in the map.
     */
    public final Map.Entry<K, V> e() {
        return b;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof b)) {
            return false;
        }

        b map = (b) obj;
        // Equal sizes are required first. Entries are then compared pairwise in insertion order,
        // so the same entries in a different order are not equal.
        if (a() != map.a()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iterator1 = iterator();
        Iterator iterator2 = map.iterator();
        while (iterator1.hasNext() && iterator2.hasNext()) {
            Map.Entry<K, V> next1 = iterator1.next();
            Object next2 = iterator2.next();
            if ((next1 == null && next2 != null)
                    || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !iterator1.hasNext() && !iterator2.hasNext();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next().toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * List node and read-only entry: the key and value never change, and only the links do.
     */
    static final class c<K, V> implements Map.Entry<K, V> {
        // next entry
        c<K, V> c;
        // previous entry
        c<K, V> d;
        @NonNull
        final K a;
        @NonNull
        final V b;

        c(@NonNull K key, @NonNull V v) {
            a = key;
            b = v;
        }

        @NonNull
        @Override
        public final K getKey() {
            return a;
        }

        @NonNull
        @Override
        public final V getValue() {
            return b;
        }

        @Override
        public final V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public final String toString() {
            return a + "=" + b;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof c)) {
                return false;
            }
            c entry = (c) obj;
            // Only the key and value are compared, not the position in the list.
            return a.equals(entry.a) && b.equals(entry.b);
        }
    }

    /**
     * Iterator that stops after reaching the expected end node. Subclasses choose the direction.
     */
    private abstract static class e<K, V> implements f<K, V>, Iterator {
        // last node to visit
        c<K, V> a;
        // node returned by the next call to next()
        c<K, V> b;

        e(c<K, V> start, c<K, V> expectedEnd) {
            a = expectedEnd;
            b = start;
        }

        @Override
        public boolean hasNext() {
            return b != null;
        }

        @Override
        public final void a_(@NonNull c<K, V> node) {
            // The only remaining node is being removed, so nothing is left to visit.
            if (a == node && node == b) {
                b = null;
                a = null;
            }

            // The end node is being removed, so the end moves one step back toward the start.
            if (a == node) {
                a = b(a);
            }

            // The current node is being removed, so iteration moves past it while its links are
            // still intact.
            if (b == node) {
                b = a();
            }
        }

        private c<K, V> a() {
            // Reaching the end node, or having none, finishes the iteration.
            if (b == a || a == null) {
                return null;
            }
            return a(b);
        }

        private Map.Entry<K, V> b() {
            Map.Entry<K, V> result = b;
            b = a();
            return result;
        }

        @Override
        public Object next() {
            return b();
        }

        // node after the given one in iteration order
        abstract c<K, V> a(c<K, V> node);

        // node before the given one in iteration order
        abstract c<K, V> b(c<K, V> node);
    }

    /**
     * Ascending: follows next links from the first entry to the last.
     */
    static final class a_2<K, V> extends e<K, V> {
        a_2(c<K, V> start, c<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final c<K, V> a(c<K, V> node) {
            return node.c;
        }

        @Override
        final c<K, V> b(c<K, V> node) {
            return node.d;
        }
    }

    /**
     * Descending: follows previous links from the last entry to the first.
     */
    private static final class b_3<K, V> extends e<K, V> {

        b_3(c<K, V> start, c<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final c<K, V> a(c<K, V> node) {
            return node.d;
        }

        @Override
        final c<K, V> b(c<K, V> node) {
            return node.c;
        }
    }

    /**
     * Ascending iterator that starts from whichever entry is first when next() is first called.
     */
    private final class d implements f<K, V>, Iterator {
        // current node
        private c<K, V> b;
        // true until the first call to next()
        private boolean c = true;

        @Override
        public final void a_(@NonNull c<K, V> node) {
            // Steps back to the predecessor so the following next() lands on the removed node's
            // successor. With no predecessor it starts again from the head.
            if (node == b) {
                b = b.d;
                c = b == null;
            }
        }

        @Override
        public final boolean hasNext() {
            if (c) {
                return b.this.a != null;
            }
            // After the first next(), more entries remain only if the current node has a
            // successor.
            return b != null && b.c != null;
        }

        private Map.Entry<K, V> a() {
            if (c) {
                c = false;
                b = b.this.a;
            } else {
                b = b != null ? b.c : null;
            }
            return b;
        }

        @Override
        public final Object next() {
            return a();
        }
    }

    /**
     * Receives a node just before it is unlinked.
     */
    interface f<K, V> {
        void a_(@NonNull c<K, V> node);
    }
}
