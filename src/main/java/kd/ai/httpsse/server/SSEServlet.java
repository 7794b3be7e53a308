/*
 * Entry point for SSE requests. When the container initialises this servlet, it starts the
 * SSEServer. Each GET or POST reads the target service and the forwarded flag from the request,
 * then hands off to the behaviour chosen by SSEServletBehavior.getImpl. That behaviour either runs
 * the service here or forwards the request to another node.
 */
package kd.ai.httpsse.server;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.utils.HttpUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Async support is needed because the handlers call request.startAsync.
 */
@WebServlet(asyncSupported = true)
public class SSEServlet extends HttpServlet {

    private final Log log = LogFactory.getLog(SSEServlet.class);

    @Override
    public void init(ServletConfig cfg) throws ServletException {
        super.init(cfg);
        SSEServer.current().start();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("SSEServlet: GET " + request.getRequestURL());
        SSEServiceInfo svcInfo = HttpUtils.getService(request);
        // A request that another node has already forwarded is marked, so the behaviour runs it
        // locally.
        boolean isForwarded = HttpUtils.getForwarded(request);
        SSEServletBehavior.getImpl(svcInfo,isForwarded).doGet(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("SSEServlet: POST " + request.getRequestURL());
        SSEServiceInfo svcInfo = HttpUtils.getService(request);
        boolean isForwarded = HttpUtils.getForwarded(request);
        SSEServletBehavior.getImpl(svcInfo,isForwarded).doPost(request, response);
    }
}
