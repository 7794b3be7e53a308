/*
 * Tests the SSE servlet at /sse/<app>/<service>. Normal services and publishers stream each
 * comma-separated part as its own data event, with the input taken from args on GET or from the
 * body on POST, and failures answer 500. The async mode switched on by bos.sse.server.async is
 * covered as well, and the After method clears that setting.
 */
package kd.ai.httpsse.server;

import static kd.ai.httpsse.TestServer.get;
import static kd.ai.httpsse.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.ai.httpsse.TestServer;

import org.junit.After;
import org.junit.Test;

public class SSEServletTest {
    @After
    public void clearSettings() {
        System.clearProperty("bos.sse.server.async");
    }

    @Test
    public void normalServiceStreamsEachPart() throws Exception {
        int port = TestServer.port();
        assertEquals("200 data:a\n\ndata:b\n\n", get(port, "sse/gai/splitService?args=a,b"));
        // Non-ASCII text survives in both directions.
        assertEquals("200 data:你好\n\ndata:é\n\n", post(port, "sse/gai/splitService", "你好,é"));
    }

    @Test
    public void publisherStreamsEachPart() throws Exception {
        int port = TestServer.port();
        assertEquals("200 data:a\n\ndata:b\n\n", get(port, "sse/gai/splitPublisher?args=a,b"));
        assertEquals("200 data:x\n\ndata:y\n\n", post(port, "sse/gai/splitPublisher", "x,y"));
    }

    @Test
    public void failuresAnswer500() throws Exception {
        int port = TestServer.port();
        // The exception's message becomes an error event sent with status 500.
        assertEquals("500 error:sample failure: q\n\n", get(port, "sse/gai/failingService?args=q"));
        // For an unregistered service only the 500 status is checked, not the body.
        assertTrue(get(port, "sse/gai/unregistered").startsWith("500 "));
    }

    @Test
    public void asyncModeStreamsEachPart() throws Exception {
        System.setProperty("bos.sse.server.async", "true");
        int port = TestServer.port();
        assertEquals("200 data:a\n\ndata:b\n\n", get(port, "sse/gai/splitService?args=a,b"));
        assertEquals("200 data:x\n\ndata:y\n\n", post(port, "sse/gai/splitService", "x,y"));
        assertTrue(get(port, "sse/gai/failingService").startsWith("500 "));
    }
}
