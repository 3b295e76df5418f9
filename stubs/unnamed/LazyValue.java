// Stand-in for the Kotlin standard library's lazy { }: computes the value on first get() and keeps it.
package unnamed;

import java.util.function.Supplier;

public final class LazyValue {
    private Supplier<?> initializer;
    private Object value;

    public LazyValue(Supplier<?> initializer) {
        this.initializer = initializer;
    }

    public synchronized Object get() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
