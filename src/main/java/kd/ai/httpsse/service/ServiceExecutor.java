package kd.ai.httpsse.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.httpsse.core.ClassRepo;
import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.core.SSEConfig;

/**
 * Runs a normal service. One instance is kept per service class while services are singletons.
 */
public class ServiceExecutor {
    private static final ClassRepo<SSEService> repo = new ClassRepo<>();

    private static final Map<String, SSEService> services = new ConcurrentHashMap<>();

    public static KIterator<String> execute(String serviceName, String json) {
        SSEService service = SSEConfig.current().getSingletonService()
                ? services.computeIfAbsent(serviceName, repo::getOrCreate)
                : repo.getOrCreate(serviceName);
        return service.call(json);
    }
}
