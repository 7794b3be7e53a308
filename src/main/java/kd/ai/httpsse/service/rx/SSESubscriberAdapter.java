/*
 * Lets code written against SSESubscriber feed a reactive-streams Subscriber: onNext, onError and
 * onComplete go straight through, one to one, with no buffering and no checks of their order.
 */
package kd.ai.httpsse.service.rx;

import org.reactivestreams.Subscriber;

/**
 * Passes an SSESubscriber's calls on to a reactive Subscriber.
 */
public class SSESubscriberAdapter<T> implements SSESubscriber<T> {
    private final Subscriber<T> subscriber;

    public SSESubscriberAdapter(Subscriber<T> subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public void onNext(T item) {
        subscriber.onNext(item);
    }

    @Override
    public void onError(Throwable throwable) {
        subscriber.onError(throwable);
    }

    @Override
    public void onComplete() {
        subscriber.onComplete();
    }
}
