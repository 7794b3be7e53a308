/*
 * Serves a reactive SSE publisher. It starts an async context with the configured timeout, wraps
 * the context in an AsyncHttpSubscriber, and connects that subscriber to the named publisher
 * through SSEProducer, which receives the json arguments. On success, the context is left open for
 * the subscriber side and is not completed here.
 */
package kd.ai.httpsse.server.impl;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.server.ServletHandler;
import kd.ai.httpsse.service.rx.AsyncHttpSubscriber;
import kd.ai.httpsse.service.rx.PublisherRepo;
import kd.ai.httpsse.service.rx.SSEProducer;
import kd.ai.httpsse.service.rx.SSEPublisher;
import kd.ai.httpsse.service.rx.SSESubscriber;
import kd.ai.httpsse.utils.ExHandler;
import kd.ai.httpsse.utils.HttpUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RxServletHandler implements ServletHandler {

    private final Log log = LogFactory.getLog(RxServletHandler.class);

    @Override
    public void callSSEService(String publisherName, String json,
                               HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        // Headers are set before startAsync and before any event is written.
        HttpUtils.setResponseHeaders(response,
                SSEConfig.current().getSSEServerResponseOtherHeaders());
        AsyncContext ctx = request.startAsync();
        try {
            ctx.setTimeout(SSEConfig.current().getAsyncContextTimeout());
            SSESubscriber<String> sub = new AsyncHttpSubscriber(ctx);
            SSEPublisher<String> pub = PublisherRepo.current().getOrCreate(publisherName);
            new SSEProducer<>(sub, pub).on(json);
        } catch (Throwable th) {
            log.error(th);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            String friendlyMessage = ExHandler.getFriendlyMessage(th);
            HttpUtils.outputOnce(ctx.getResponse().getOutputStream(),
                    friendlyMessage, "%s");
            ctx.complete();
        }
    }
}
