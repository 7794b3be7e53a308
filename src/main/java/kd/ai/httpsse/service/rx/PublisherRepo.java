/*
 * Hands out SSEPublisher instances by class name through the inherited ClassRepo lookup; in
 * singleton mode the first instance made for a name is cached and returned for every later call
 * with that name.
 */
package kd.ai.httpsse.service.rx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.httpsse.core.ClassRepo;
import kd.ai.httpsse.core.SSEConfig;

/**
 * Publishers by class name. One instance is kept per class while services are singletons.
 */
public class PublisherRepo extends ClassRepo<SSEPublisher<String>> {
    private static final PublisherRepo _current = new PublisherRepo();

    public static PublisherRepo current() {
        return _current;
    }

    /**
     * Filled only in singleton mode and keyed by the name string asked for.
     */
    private final Map<String, SSEPublisher<String>> publishers = new ConcurrentHashMap<>();

    @Override
    public SSEPublisher<String> getOrCreate(String clazzName) {
        // Read on every call, so with singleton mode off the cache is bypassed but not emptied.
        if (!SSEConfig.current().getSingletonService()) {
            return super.getOrCreate(clazzName);
        }
        return publishers.computeIfAbsent(clazzName, super::getOrCreate);
    }
}
