/*
 * Gives a value of type T on demand through get.
 */
package lazy;

public interface LazyValue<T> {
    T get();
}
