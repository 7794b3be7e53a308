/*
 * Defines the callback contract for a message stream: items, an error, and completion; from()
 * adapts a Reactive Streams Subscriber to it.
 */
package kd.ai.httpsse.service.rx;

import org.reactivestreams.Subscriber;

/**
 * SSE Subscriber Interface
 *
 */

public interface SSESubscriber<T> {

    static <T> SSESubscriber<T> from(Subscriber<T> subscriber) {
        return new SSESubscriberAdapter<>(subscriber);
    }

    void onNext(T string);

    void onError(Throwable throwable);

    void onComplete();
}
