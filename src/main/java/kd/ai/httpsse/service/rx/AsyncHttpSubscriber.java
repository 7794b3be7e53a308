/*
 * Writes each stream message to an async servlet response as one formatted, flushed chunk, and
 * ends the async request on error or completion. The message and error formats are read from
 * SSEConfig on every call.
 */
package kd.ai.httpsse.service.rx;

import java.io.IOException;

import javax.servlet.AsyncContext;
import javax.servlet.ServletOutputStream;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.utils.ExHandler;
import kd.ai.httpsse.utils.HttpUtils;

/**
 * Async & Http Subscriber
 *
 */

public class AsyncHttpSubscriber implements SSESubscriber<String>
{
    private final ServletOutputStream output;

    private final AsyncContext ctx;

    public AsyncHttpSubscriber(AsyncContext ctx) throws IOException {
        this.ctx = ctx;
        // The stream is obtained once and reused for every message, and an IOException here makes
        // construction fail.
        output = ctx.getResponse().getOutputStream();
    }

    @Override
    public void onNext(String msg)
    {
        String msgFormat = SSEConfig.current().getEventMessageFormat();
        try {
            HttpUtils.outputOnce(output, msg, msgFormat);
        } catch (IOException e) {
            // The callback signature cannot throw checked exceptions, so a failed write is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onError(Throwable ex)
    {
        // ERROR OUTPUT
        String msgFormat = SSEConfig.current().getEventErrorFormat();
        try {
            String friendlyMessage = ExHandler.getFriendlyMessage(ex);
            HttpUtils.outputOnce(output, friendlyMessage, msgFormat);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // The complete call is in finally, so the async request ends even when writing the
            // error message itself fails.
            ctx.complete();
        }
    }

    @Override
    public void onComplete()
    {
        ctx.complete();
    }
}
