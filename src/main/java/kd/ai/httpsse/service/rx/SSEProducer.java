/*
 * Runs a publisher for one argument string on a shared worker pool and forwards each item, any
 * error and completion to the subscriber's callbacks. on() starts the stream and close() disposes
 * it, so close() must come after on().
 */
package kd.ai.httpsse.service.rx;

import java.util.concurrent.ExecutorService;

import kd.ai.httpsse.core.SSEConfig;
import kd.bos.threads.ThreadPools;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * Rx use for Service producing
 *
 */

public class SSEProducer<T> implements AutoCloseable {
    private final SSEPublisher<T> pub;

    private final SSESubscriber<T> sub;

    /**
     * A single pool is shared by every producer, and it is sized from SSEConfig when this class is
     * first initialized.
     */
    private static final ExecutorService executorService =
            ThreadPools.newCachedExecutorService(
                    "SSEProducer_ExecutorService",
                    SSEConfig.current().getSSERxProducerCoreThreads(),
                    SSEConfig.current().getSSERxProducerMaxThreads());
    private Disposable disposable;

    public SSEProducer(SSESubscriber<T> sub, SSEPublisher<T> pub) {
        this.sub = sub;
        this.pub = pub;
    }

    public void on(String args) {
        // subscribeOn moves the subscription, and with it the publisher's work, onto the pool, so
        // on() returns without waiting for items.
        disposable = Flux.from(new PublisherAdapter<>(args, pub))
                .subscribeOn(Schedulers.fromExecutorService(executorService))
                .subscribe(sub::onNext, sub::onError, sub::onComplete);
    }

    @Override
    public void close() {
        disposable.dispose();
    }
}
