package android.arch.lifecycle;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

/**
 * Returns instances of {@link ViewModel} kept in a store, creating missing ones with a factory.
 */
public final class n {

    private final Factory mFactory;
    private final ViewModelStore mViewModelStore;

    /**
     * @param store   store where instances are kept.
     * @param factory factory which is used to instantiate new instances.
     */
    public n(@NonNull ViewModelStore store, @NonNull Factory factory) {
        this.mFactory = factory;
        this.mViewModelStore = store;
    }

    /**
     * Returns the stored instance of the given class, or creates and stores a new one.
     *
     * @param modelClass The class to create an instance of if it is not present.
     * @param <T>        The type parameter of the instance.
     * @return An instance of the given type {@code T}.
     */
    @NonNull
    public <T extends ViewModel> T get(@NonNull Class<T> modelClass) {
        // The canonical name is null for local and anonymous classes, so those cannot form a key.
        String canonicalName = modelClass.getCanonicalName();
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }

        // The fixed prefix plus the class name gives one key, and so one instance, per class per
        // store.
        return get("android.arch.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName, modelClass);
    }

    /**
     * Lookup and creation are not synchronized, so calls must stay on the main thread.
     */
    @MainThread
    @NonNull
    private <T extends ViewModel> T get(@NonNull String key,
                                        @NonNull Class<T> modelClass) {
        ViewModel viewModel = mViewModelStore.get(key);

        // A stored object of another type under the same key is not returned; it is replaced
        // below.
        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        }

        viewModel = mFactory.create(modelClass);
        mViewModelStore.put(key, viewModel);
        return (T) viewModel;
    }

    /**
     * Implementations of this interface are responsible to instantiate new instances.
     */
    public interface Factory {
        /**
         * Creates a new instance of the given {@code Class}.
         *
         * @param modelClass a {@code Class} whose instance is requested
         * @param <T>        The type parameter of the instance.
         * @return a newly created instance
         */
        @NonNull
        <T extends ViewModel> T create(@NonNull Class<T> modelClass);
    }
}
