/*
 * Tests SSEClient against the shared test server and against a throwaway echo server. The recorder
 * writes each line, error and completion into calls in the order they arrive, so every assertion
 * checks both the content and the order of the callbacks.
 */
package kd.ai.httpsse.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import kd.ai.httpsse.TestServer;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.rx.SSESubscriber;

import org.junit.Test;

public class SSEClientTest {
    /**
     * JUnit makes a new test object for each test method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final SSESubscriber<String> recorder = new SSESubscriber<String>() {
        public void onNext(String line) {
            calls.add(line);
        }

        public void onError(Throwable throwable) {
            calls.add("onError " + throwable.getMessage());
        }

        public void onComplete() {
            calls.add("onComplete");
        }
    };

    private SSEClient client() throws Exception {
        return new SSEClient(new URI("http://localhost:" + TestServer.port() + "/ierp/sse"));
    }

    @Test
    public void streamsNonAsciiText() throws Exception {
        client().post(new SSEServiceInfo("gai", "splitService"), "你好,é", recorder);
        // onNext gets the raw lines of the stream, including the empty line that ends each event,
        // and the UTF-8 text comes back unchanged.
        assertEquals(asList("data:你好", "", "data:é", "", "onComplete"), calls);
    }

    @Test
    public void errorStatusReachesOnErrorThenOnComplete() throws Exception {
        client().post(new SSEServiceInfo("gai", "unregistered"), "x", recorder);
        // An unregistered service makes the server answer 500; the client reports this through
        // onError and still calls onComplete afterwards. The message is compared exactly as the
        // client spells it.
        assertEquals(asList("onError reponse status :500", "onComplete"), calls);
    }

    @Test
    public void cookiesOfOneClientStayOffAnother() throws Exception {
        HttpServer echo = HttpServer.create(new InetSocketAddress(0), 0);
        echo.createContext("/", exchange -> {
            // Sends back the received Cookie header list as text, or "null" if the request had no
            // cookies.
            byte[] cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie")).getBytes();
            exchange.sendResponseHeaders(200, cookies.length);
            exchange.getResponseBody().write(cookies);
            exchange.close();
        });
        echo.start();
        URI uri = new URI("http://localhost:" + echo.getAddress().getPort() + "/sse");
        new SSEClient(uri, Collections.singletonMap("userA", "1")).postUrl("x", "", recorder);
        new SSEClient(uri, Collections.singletonMap("userB", "2")).postUrl("x", "", recorder);
        echo.stop(0);
        // Each client's cookie turns up only in its own request, listed twice in the echoed header
        // list, and nothing from userA reaches userB's request.
        assertEquals(asList("[userA=1, userA=1]", "onComplete", "[userB=2, userB=2]", "onComplete"), calls);
    }
}
