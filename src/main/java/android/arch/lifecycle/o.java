package android.arch.lifecycle;

import java.util.HashMap;

/**
 * Keeps the instances that {@link n} creates, by key.
 */
public class o {

    private final HashMap<String, m> a = new HashMap<>();

    /**
     * Stores the instance under the key, in place of any earlier one.
     */
    final void a(String key, m viewModel) {
        a.put(key, viewModel);
    }

    /**
     * Returns the instance stored under the key, or null.
     */
    final m a(String key) {
        return a.get(key);
    }
}
