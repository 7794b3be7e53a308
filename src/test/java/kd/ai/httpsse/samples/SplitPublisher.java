package kd.ai.httpsse.samples;

import kd.ai.httpsse.service.rx.SSEPublisher;
import kd.ai.httpsse.service.rx.SSESubscriber;

/**
 * Sample publisher: publishes the parts of its input between commas.
 */
public class SplitPublisher implements SSEPublisher<String> {
    @Override
    public void subscribe(String json, SSESubscriber<? super String> subscriber) {
        for (String part : json.split(",")) {
            subscriber.onNext(part);
        }
        subscriber.onComplete();
    }
}
