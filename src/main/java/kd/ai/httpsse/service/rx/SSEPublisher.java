package kd.ai.httpsse.service.rx;

/**
 * A reactive service: hands its messages for the given input to the subscriber, then completes.
 */
public interface SSEPublisher<T> {
    void subscribe(String json, SSESubscriber<? super T> subscriber);
}
