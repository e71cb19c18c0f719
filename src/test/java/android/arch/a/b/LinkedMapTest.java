package android.arch.a.b;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LinkedMapTest {
    private static b<String, Integer> map(String... keys) {
        b<String, Integer> m = new b<>();
        for (int i = 0; i < keys.length; i++) {
            m.putIfAbsent(keys[i], i);
        }
        return m;
    }

    private static List<String> keys(Iterator<Map.Entry<String, Integer>> it) {
        List<String> out = new ArrayList<>();
        while (it.hasNext()) {
            out.add(it.next().getKey());
        }
        return out;
    }

    @Test
    public void firstValueWinsAndKeepsItsPlace() {
        b<String, Integer> m = map("a", "b", "c");
        assertEquals(Integer.valueOf(0), m.putIfAbsent("a", 9));
        assertEquals("[a=0, b=1, c=2]", m.toString());
        assertEquals("c", m.newest().getKey());
        assertEquals(3, m.size());
    }

    @Test
    public void removalDuringIterationSkipsTheRemovedEntry() {
        b<String, Integer> m = map("a", "b", "c", "d");
        Iterator<Map.Entry<String, Integer>> it = m.iterator();
        List<String> seen = new ArrayList<>();
        seen.add(it.next().getKey());
        m.remove("b");
        m.remove("d");
        seen.addAll(keys(it));
        assertEquals(java.util.Arrays.asList("a", "c"), seen);
        assertNull(m.remove("b"));
    }

    @Test
    public void descendingIteratorFollowsRemovals() {
        b<String, Integer> m = map("a", "b", "c");
        Iterator<Map.Entry<String, Integer>> it = m.descendingIterator();
        assertEquals("c", it.next().getKey());
        m.remove("b");
        assertEquals(java.util.Arrays.asList("a"), keys(it));
    }

    @Test
    public void onlyTheLiveIteratorSeesLaterAdditions() {
        b<String, Integer> m = map("a");
        Iterator<Map.Entry<String, Integer>> fixed = m.iterator();
        Iterator<Map.Entry<String, Integer>> live = m.iteratorWithAdditions();
        m.putIfAbsent("b", 1);
        assertEquals(java.util.Arrays.asList("a"), keys(fixed));
        assertEquals(java.util.Arrays.asList("a", "b"), keys(live));
    }
}
