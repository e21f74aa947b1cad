/*
 * Wraps a Supplier so that the first get runs it and caches the result, and every later get
 * returns that cached value.
 */
package lazy;

import java.util.function.Supplier;

public class LazyValues {
    public static <T> LazyValue<T> of(Supplier<T> supplier) {
        return new LazyValue<T>() {
            private boolean computed = false;
            private T value;

            @Override
            public synchronized T get() {
                // A flag marks completion, so a supplier that returns null still runs only once;
                // synchronized stops two first calls from both running it.
                if (!computed) {
                    value = supplier.get();
                    computed = true;
                }
                return value;
            }
        };
    }
}
