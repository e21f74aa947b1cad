/*
 * Checks that a lazy value runs its supplier only once.
 */
package lazy;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LazyValuesTest {
    @Test
    public void callsItsSupplierOnce() {
        AtomicInteger calls = new AtomicInteger();
        LazyValue<Integer> value = LazyValues.of(calls::incrementAndGet);
        assertEquals(1, (int) value.get());
        // A second get returns the cached 1; a second supplier call would have returned 2.
        assertEquals(1, (int) value.get());
        assertEquals(1, calls.get());
    }
}
