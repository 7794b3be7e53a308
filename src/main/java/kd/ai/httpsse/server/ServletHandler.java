/*
 * Chooses how an SSE service's output is streamed back: through a reactive publisher
 * (RxServletHandler) or through an iterator-based SSEService (NormalServletHandler). The
 * implementation is picked from the configured server mode or from the type of the service class.
 */
package kd.ai.httpsse.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.ClassRepo;
import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.server.impl.NormalServletHandler;
import kd.ai.httpsse.server.impl.RxServletHandler;
import kd.ai.httpsse.service.SSEService;
import kd.ai.httpsse.service.rx.SSEPublisher;

public interface ServletHandler {

    /**
     * The mode is compared case-insensitively with "rx" and "normal"; any other value throws.
     */
    static ServletHandler getImpl() {
        String svrMode = SSEConfig.current().getSSEServerMode();
        if (svrMode.equalsIgnoreCase("rx")) {
            return new RxServletHandler();
        }
        if (svrMode.equalsIgnoreCase("normal")) {
            return new NormalServletHandler();
        }
        throw new RuntimeException("not support server mode:" + svrMode);
    }

    /**
     * SSEPublisher is checked first, so a class implementing both interfaces is served by the Rx
     * handler.
     */
    static ServletHandler getImpl(String serviceName) {
        if (ClassRepo.isImplementedBy(serviceName, SSEPublisher.class)) {
            return new RxServletHandler();
        }
        if (ClassRepo.isImplementedBy(serviceName, SSEService.class)) {
            return new NormalServletHandler();
        }
        throw new RuntimeException("not support sse service :" + serviceName);
    }

    /**
     * Runs the named service with json as its arguments and writes its events to the response.
     */
    void callSSEService(String serviceName, String json,
                        HttpServletRequest request,
                        HttpServletResponse response) throws IOException;
}
