/*
 * Tests the SSE API behind the OpenAPI dispatcher at /kapi/sse: the svc parameter names the
 * service, and the input comes from args on GET or from the body on POST.
 */
package kd.ai.httpsse.server;

import static kd.ai.httpsse.TestServer.get;
import static kd.ai.httpsse.TestServer.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kd.ai.httpsse.TestServer;

import org.junit.Test;

public class SSEServletApiTest {
    @Test
    public void dispatcherStreamsTheService() throws Exception {
        int port = TestServer.port();
        assertEquals("200 data:a\n\ndata:b\n\n", get(port, "kapi/sse?svc=splitPublisher&args=a,b"));
        assertEquals("200 data:x\n\ndata:y\n\n", post(port, "kapi/sse?svc=splitService", "x,y"));
    }

    @Test
    public void missingSvcGivesErrorEvent() throws Exception {
        // Without svc the reply ends with an error event; the status is not checked.
        assertTrue(get(TestServer.port(), "kapi/sse").endsWith(" error:svc is null\n\n"));
    }
}
