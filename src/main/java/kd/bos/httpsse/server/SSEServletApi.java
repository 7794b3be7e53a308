/*
 * Serves SSE services through the open-API servlet hook. The service name comes from the svc
 * parameter and is resolved as in HttpUtils.getService, except that an unregistered name takes its
 * app id from the appid parameter, defaulting to "gai". GET and POST are then handed to the
 * SSEServletBehavior chosen for that service and the forward header. Any failure is logged,
 * answered with status 500, and written to the body in the configured error format. The SSE server
 * is started once, when the class is initialized.
 */
package kd.bos.httpsse.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.server.SSEServer;
import kd.ai.httpsse.server.SSEServletBehavior;
import kd.ai.httpsse.server.ServletHandler;
import kd.ai.httpsse.service.ServiceInfoRepo;
import kd.ai.httpsse.utils.ExHandler;
import kd.ai.httpsse.utils.HttpUtils;
import kd.ai.httpsse.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.ICustomApiServlet;

/**
 * Servlet Api
 *
 */

public class SSEServletApi implements ICustomApiServlet {

    private static final Log log = LogFactory.getLog(SSEServletApi.class);

    static {
        // This runs once at class initialization, before any instance can handle a request.
        SSEServer.current().start();
    }

    @Override
    public String getInputParameter() {
        return null;
    }

    @Override
    public String getOutputParameter() {
        return null;
    }

    /**
     * The handler is fetched once for each servlet instance, when the instance is constructed.
     */
    private final ServletHandler handler = ServletHandler.getImpl();

    @Override
    public void doAction(HttpServletRequest request, HttpServletResponse response) {
        try {
            String svcName = request.getParameter("svc");
            if (StringUtils.isEmpty(svcName)) {
                throw new IllegalArgumentException("svc is null");
            }
            // The name is validated before any lookup or class-name fallback.
            if (!StringUtils.validateName(svcName)) {
                throw new IllegalArgumentException("svc name is illegal");
            }

            SSEServiceInfo svcInfo;
            if (ServiceInfoRepo.current().exists(svcName)) {
                svcInfo = ServiceInfoRepo.current().getServiceInfo(svcName);
            } else {
                if (SSEConfig.current().getDisableSSEServiceClassName()) {
                    throw new RuntimeException(
                        "SSEService " + svcName + " is not registered");
                }
                // For example, "?svc=chat" with no appid, when "chat" is unregistered, resolves to
                // app "gai" and class name "chat".
                String appId = request.getParameter("appid");
                if (StringUtils.isEmpty(appId))
                    appId = "gai";
                svcInfo = new SSEServiceInfo(appId, svcName);
            }

            // Upper-casing makes "get" and "GET" equivalent.
            String method = request.getMethod().toUpperCase();
            log.info("SSEApi request: " + method + ";" + request.getRequestURL().toString());
            SSEServletBehavior behavior = SSEServletBehavior.getImpl(svcInfo, HttpUtils.getForwarded(request));

            if (method.equals("GET")) {
                behavior.doGet(request, response);
                return;
            } else if (method.equals("POST")) {
                behavior.doPost(request, response);
                return;
            }
            // Any other method, such as PUT, gets 405 with an empty body.
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        } catch (Throwable th) {
            log.error(th);
            // Catching Throwable turns errors as well as exceptions into a 500; the status only
            // takes effect if the response has not yet been committed.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                // Throwable output
                String friendlyMessage = ExHandler.getFriendlyMessage(th);
                HttpUtils.outputOnce(
                        response.getOutputStream(),
                        friendlyMessage,
                        SSEConfig.current().getEventErrorFormat());
            } catch (IOException e) {
                // A failure to write the error body is only logged, so the exception does not
                // leave doAction.
                log.error(e);
            }
        }
    }
}
