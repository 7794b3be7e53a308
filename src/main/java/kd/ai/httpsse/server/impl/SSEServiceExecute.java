/*
 * Runs the requested SSE service on this node. GET takes the json arguments from the query
 * parameter "args" and POST takes them from the request body. The ServletHandler matching the
 * service class's type then streams the output.
 */
package kd.ai.httpsse.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.server.SSEServletBehavior;
import kd.ai.httpsse.server.ServletHandler;
import kd.ai.httpsse.utils.ExHandler;
import kd.ai.httpsse.utils.HttpUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SSEServiceExecute extends SSEServletBehavior {
    private final Log log = LogFactory.getLog(SSEServiceExecute.class);
    private final SSEServiceInfo serviceInfo;
    public SSEServiceExecute(SSEServiceInfo svcInfo) {
        this.serviceInfo = svcInfo;
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        // Without an "args" parameter, the service receives an empty JSON array.
        String json = HttpUtils.getQueryString(request,"args","[]");

        callHandler(json,request,response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response){
        String json = HttpUtils.getRequestBody(request);
        callHandler(json,request,response);
    }

    /**
     * Any Exception from resolving or calling the handler becomes a 500 response, with the
     * friendly message written in the configured error event format. That includes an unsupported
     * service type or an illegal service name thrown by NormalServletHandler.
     */
    private void callHandler(String json, HttpServletRequest request, HttpServletResponse response){
        try {
            log.info("execute sse service: " + request.getRequestURL());
            String serviceName = serviceInfo.getServiceClass();
            ServletHandler handler = ServletHandler.getImpl(serviceName);
            handler.callSSEService(serviceName, json, request, response);
        } catch (Exception ex) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            try {
                String friendlyMessage = ExHandler.getFriendlyMessage(ex);
                HttpUtils.outputOnce(response.getOutputStream(), friendlyMessage,
                        SSEConfig.current().getEventErrorFormat());
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
