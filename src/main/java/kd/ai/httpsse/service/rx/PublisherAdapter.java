package kd.ai.httpsse.service.rx;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;

/**
 * Runs an SSEPublisher as a reactive Publisher. A publisher that throws ends the stream with
 * onError.
 */
public class PublisherAdapter<T> implements Publisher<T> {
    private final String json;

    private final SSEPublisher<T> publisher;

    public PublisherAdapter(String json, SSEPublisher<T> publisher) {
        this.json = json;
        this.publisher = publisher;
    }

    @Override
    public void subscribe(Subscriber<? super T> subscriber) {
        try {
            publisher.subscribe(json, SSESubscriber.from(subscriber));
        } catch (Throwable th) {
            subscriber.onError(th);
        }
    }
}
