package android.arch.lifecycle;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ProviderTest {
    public static class Model extends ViewModel {
    }

    private final n.Factory factory = new n.Factory() {
        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            try {
                return modelClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Test
    public void oneInstancePerClassAndStore() {
        ViewModelStore store = new ViewModelStore();
        Model first = new n(store, factory).get(Model.class);
        assertSame(first, new n(store, factory).get(Model.class));
        assertNotSame(first, new n(new ViewModelStore(), factory).get(Model.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anonymousClassesHaveNoKey() {
        ViewModel anonymous = new ViewModel() {
        };
        new n(new ViewModelStore(), factory).get(anonymous.getClass());
    }
}
