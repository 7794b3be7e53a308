package kd.ai.httpsse.server;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Started by SSEServlet and SSEServletApi; only the first start does anything.
 */
public class SSEServer {
    private static final Log log = LogFactory.getLog(SSEServer.class);

    private static final SSEServer _current = new SSEServer();

    public static SSEServer current() {
        return _current;
    }

    private final AtomicBoolean started = new AtomicBoolean(false);

    public void start() {
        if (started.compareAndSet(false, true)) {
            // Loads the service registry.
            ServiceInfoRepo.current();
            log.info("SSE server started");
        }
    }
}
