/*
 * Runs an SSEService through ServiceExecutor and writes each item it yields to the response as one
 * event, formatted with the configured message format. Configuration decides, on each call,
 * whether this happens on the request thread or on a separate thread under an async context.
 */
package kd.ai.httpsse.server.impl;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.KIterator;
import kd.ai.httpsse.core.KIteratorResult;
import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.server.ServletHandler;
import kd.ai.httpsse.service.ServiceExecutor;
import kd.ai.httpsse.utils.HttpUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class NormalServletHandler implements ServletHandler {
    private final Log log = LogFactory.getLog(NormalServletHandler.class);

    @Override
    public void callSSEService(String serviceName, String json,
                               HttpServletRequest request,
                               HttpServletResponse response) {
        if(SSEConfig.current().getSSEServerAsync()){
            callSSEService_async(serviceName, json, request, response);
        }else {
            callSSEService_sync(serviceName, json, response);
        }
    }

    private void callSSEService_async(String serviceName, String json,
                               HttpServletRequest request,
                               HttpServletResponse response) {

        // The async context is started on the request thread, while the request is still being
        // dispatched. The service runs on a new thread, whose finally block completes the context
        // whether or not the service fails.
        AsyncContext ctx = request.startAsync();
        new Thread(()->{
            // Headers are set on the worker thread before the first event is written.
            HttpUtils.setResponseHeaders(response,
                    SSEConfig.current().getSSEServerResponseOtherHeaders());
            ServletResponse resp = ctx.getResponse();
            try{
                callService_internal(serviceName,json,resp);
            }catch (Exception ex){
                log.error(ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }finally {
                ctx.complete();
            }
        }).start();

    }

    private void callSSEService_sync(String serviceName, String json, HttpServletResponse response){
        try {
            // The name must look like a Java class name: it starts with a letter, _ or $, then
            // allows letters, digits, _, . and $. "a.b.Svc" passes; "1a" and "a/b" throw. Only
            // IOException is caught below, so this exception reaches the caller.
            if(!serviceName.matches("^[a-zA-Z_$][a-zA-Z\\d_.$]*$")){
                throw new IllegalArgumentException("serviceName is illegal");
            }
            HttpUtils.setResponseHeaders(response,
                    SSEConfig.current().getSSEServerResponseOtherHeaders());
            callService_internal(serviceName,json,response);
        }catch (IOException ex){
            log.error(ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Pulls items with tryGetNext until a result has no value, writing each item as it arrives.
     * The format is read again for every item.
     */
    private static void callService_internal(String serviceName, String json, ServletResponse resp) throws IOException{
        KIterator<String> outputs = ServiceExecutor.execute(serviceName, json);
        KIteratorResult<String> result;
        while ((result = outputs.tryGetNext()).hasValue()) {
            String msg = result.getItem();
            String msgFormat = SSEConfig.current().getEventMessageFormat();
            HttpUtils.outputOnce(resp.getOutputStream(), msg, msgFormat);
        }
    }
}
