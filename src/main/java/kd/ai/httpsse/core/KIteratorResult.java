package kd.ai.httpsse.core;

/**
 * One pull from a KIterator: an item, or no value once the iterator has ended.
 */
public class KIteratorResult<T> {
    private final boolean hasValue;
    private final T item;

    private KIteratorResult(boolean hasValue, T item) {
        this.hasValue = hasValue;
        this.item = item;
    }

    public static <T> KIteratorResult<T> of(boolean hasValue, T item) {
        return new KIteratorResult<>(hasValue, item);
    }

    public boolean hasValue() {
        return hasValue;
    }

    public T getItem() {
        return item;
    }
}
