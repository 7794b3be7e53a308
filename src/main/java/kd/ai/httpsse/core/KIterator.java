package kd.ai.httpsse.core;

/**
 * Pull-based iterator of a service's messages.
 */
public interface KIterator<T> {
    KIteratorResult<T> tryGetNext();
}
