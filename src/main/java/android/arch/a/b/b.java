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
    private Entry<K, V> mStart;
    // last entry
    private Entry<K, V> mEnd;
    // open iterators that must be told about removed entries
    private WeakHashMap<SupportRemove<K, V>, Boolean> mIterators = new WeakHashMap<>();
    // number of entries
    private int mSize = 0;

    /**
     * Returns the node with the given key, or null if there is none.
     */
    protected Entry<K, V> get(K key) {
        // Walks from the first entry, so lookup is O(N); the first node whose key equals the given
        // key wins.
        Entry<K, V> node = mStart;
        while (node != null) {
            if (node.mKey.equals(key)) {
                break;
            }
            node = node.mNext;
        }
        return node;
    }

    /**
     * If some prior value with 'key' is in a map, method returns this value, in other case,
     * it puts the new value and returns null
     */
    public V putIfAbsent(@NonNull K key, @NonNull V v) {
        // An existing value wins: the new value is not stored and the entry keeps its place in the
        // order.
        Entry<K, V> entry = get(key);
        if (entry != null) {
            return entry.mValue;
        }
        put(key, v);
        return null;
    }

    /**
     * Appends at the tail without checking for an existing key, so callers that need unique keys
     * look the key up first, as putIfAbsent(K, V) does.
     */
    protected final Entry<K, V> put(@NonNull K key, @NonNull V v) {
        Entry<K, V> entry = new Entry<>(key, v);
        mSize++;
        // Empty list: the new node becomes both the first and the last entry.
        if (mEnd == null) {
            mStart = entry;
            mEnd = mStart;
            return entry;
        }
        mEnd.mNext = entry;
        entry.mPrevious = mEnd;
        mEnd = entry;
        return entry;
    }

    /**
     * Removes the entry for the key and returns its value, or null if the key is absent.
     */
    public V remove(@NonNull K key) {
        Entry<K, V> toRemove = get(key);
        if (toRemove == null) {
            return null;
        }
        mSize--;
        // Iterators are told before any link changes, because they step past the removed node
        // through its own next and previous links.
        if (!mIterators.isEmpty()) {
            for (SupportRemove<K, V> iter : mIterators.keySet()) {
                iter.supportRemove(toRemove);
            }
        }

        // With no previous node the removed entry was first, so the head moves to its successor.
        // The tail is handled the same way below.
        if (toRemove.mPrevious != null) {
            toRemove.mPrevious.mNext = toRemove.mNext;
        } else {
            mStart = toRemove.mNext;
        }

        if (toRemove.mNext != null) {
            toRemove.mNext.mPrevious = toRemove.mPrevious;
        } else {
            mEnd = toRemove.mPrevious;
        }

        // The detached node keeps no links into the list.
        toRemove.mNext = null;
        toRemove.mPrevious = null;
        return toRemove.mValue;
    }

    /**
     * @return number of elements in map
     */
    public final int size() {
        return mSize;
    }

    @NonNull
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        // Held weakly so removals can adjust it while the caller still uses it. Its end is fixed
        // to the current last entry, so entries added later are not visited.
        AscendingIterator<K, V> iterator = new AscendingIterator<>(mStart, mEnd);
        mIterators.put(iterator, false);
        return iterator;
    }

    /**
     * creates new descending iterator. iterator is not affected by new elements in Map.
     */
    public final Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(mEnd, mStart);
        mIterators.put(iterator, false);
        return iterator;
    }

    /**
     * creates new ascending iterator. Iterator is affected by new elements in Map.
     */
    public final IteratorWithAdditions iteratorWithAdditions() {
        // This iterator reads the live head and next links on each step, so entries appended later
        // are reached.
        IteratorWithAdditions result = new IteratorWithAdditions();
        mIterators.put(result, false);
        return result;
    }

    /**
     * Returns {@link Map.Entry} with the eldest key in the map.
     */
    public final Map.Entry<K, V> eldest() {
        return mStart;
    }

    /**
     * Returns {@link Map.Entry} with the newest key in the map.
     */
    public final Map.Entry<K, V> newest() {
        return mEnd;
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
        if (size() != map.size()) {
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
    static final class Entry<K, V> implements Map.Entry<K, V> {
        // next entry
        Entry<K, V> mNext;
        // previous entry
        Entry<K, V> mPrevious;
        @NonNull
        final K mKey;
        @NonNull
        final V mValue;

        Entry(@NonNull K key, @NonNull V v) {
            mKey = key;
            mValue = v;
        }

        @NonNull
        @Override
        public final K getKey() {
            return mKey;
        }

        @NonNull
        @Override
        public final V getValue() {
            return mValue;
        }

        @Override
        public final V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public final String toString() {
            return mKey + "=" + mValue;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) obj;
            // Only the key and value are compared, not the position in the list.
            return mKey.equals(entry.mKey) && mValue.equals(entry.mValue);
        }
    }

    /**
     * Iterator that stops after reaching the expected end node. Subclasses choose the direction.
     */
    private abstract static class ListIterator<K, V> implements SupportRemove<K, V>, Iterator {
        // last node to visit
        Entry<K, V> mExpectedEnd;
        // node returned by the next call to next()
        Entry<K, V> mNext;

        ListIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            mExpectedEnd = expectedEnd;
            mNext = start;
        }

        @Override
        public boolean hasNext() {
            return mNext != null;
        }

        @Override
        public final void supportRemove(@NonNull Entry<K, V> node) {
            // The only remaining node is being removed, so nothing is left to visit.
            if (mExpectedEnd == node && node == mNext) {
                mNext = null;
                mExpectedEnd = null;
            }

            // The end node is being removed, so the end moves one step back toward the start.
            if (mExpectedEnd == node) {
                mExpectedEnd = backward(mExpectedEnd);
            }

            // The current node is being removed, so iteration moves past it while its links are
            // still intact.
            if (mNext == node) {
                mNext = nextNode();
            }
        }

        private Entry<K, V> nextNode() {
            // Reaching the end node, or having none, finishes the iteration.
            if (mNext == mExpectedEnd || mExpectedEnd == null) {
                return null;
            }
            return forward(mNext);
        }

        private Map.Entry<K, V> nextEntry() {
            Map.Entry<K, V> result = mNext;
            mNext = nextNode();
            return result;
        }

        @Override
        public Object next() {
            return nextEntry();
        }

        // node after the given one in iteration order
        abstract Entry<K, V> forward(Entry<K, V> node);

        // node before the given one in iteration order
        abstract Entry<K, V> backward(Entry<K, V> node);
    }

    /**
     * Ascending: follows next links from the first entry to the last.
     */
    static final class AscendingIterator<K, V> extends ListIterator<K, V> {
        AscendingIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final Entry<K, V> forward(Entry<K, V> node) {
            return node.mNext;
        }

        @Override
        final Entry<K, V> backward(Entry<K, V> node) {
            return node.mPrevious;
        }
    }

    /**
     * Descending: follows previous links from the last entry to the first.
     */
    private static final class DescendingIterator<K, V> extends ListIterator<K, V> {

        DescendingIterator(Entry<K, V> start, Entry<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        final Entry<K, V> forward(Entry<K, V> node) {
            return node.mPrevious;
        }

        @Override
        final Entry<K, V> backward(Entry<K, V> node) {
            return node.mNext;
        }
    }

    /**
     * Ascending iterator that starts from whichever entry is first when next() is first called.
     */
    private final class IteratorWithAdditions implements SupportRemove<K, V>, Iterator {
        // current node
        private Entry<K, V> mCurrent;
        // true until the first call to next()
        private boolean mBeforeStart = true;

        @Override
        public final void supportRemove(@NonNull Entry<K, V> node) {
            // Steps back to the predecessor so the following next() lands on the removed node's
            // successor. With no predecessor it starts again from the head.
            if (node == mCurrent) {
                mCurrent = mCurrent.mPrevious;
                mBeforeStart = mCurrent == null;
            }
        }

        @Override
        public final boolean hasNext() {
            if (mBeforeStart) {
                return b.this.mStart != null;
            }
            // After the first next(), more entries remain only if the current node has a
            // successor.
            return mCurrent != null && mCurrent.mNext != null;
        }

        private Map.Entry<K, V> nextEntry() {
            if (mBeforeStart) {
                mBeforeStart = false;
                mCurrent = b.this.mStart;
            } else {
                mCurrent = mCurrent != null ? mCurrent.mNext : null;
            }
            return mCurrent;
        }

        @Override
        public final Object next() {
            return nextEntry();
        }
    }

    /**
     * Receives a node just before it is unlinked.
     */
    interface SupportRemove<K, V> {
        void supportRemove(@NonNull Entry<K, V> node);
    }
}
