package android.arch.lifecycle;

import org.junit.Test;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

public class ProviderTest {
    public static class Model extends m {
    }

    private final n.a_2 factory = new n.a_2() {
        @Override
        public <T extends m> T create(Class<T> modelClass) {
            try {
                return modelClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Test
    public void oneInstancePerClassAndStore() {
        o store = new o();
        Model first = new n(store, factory).a(Model.class);
        assertSame(first, new n(store, factory).a(Model.class));
        assertNotSame(first, new n(new o(), factory).a(Model.class));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anonymousClassesHaveNoKey() {
        m anonymous = new m() {
        };
        new n(new o(), factory).a(anonymous.getClass());
    }
}
