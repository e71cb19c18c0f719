package android.arch.lifecycle;

/**
 * An object that a store keeps and {@link n} hands out, one per class and store.
 */
public abstract class m {
}
