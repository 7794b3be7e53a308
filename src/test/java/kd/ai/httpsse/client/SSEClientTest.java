package kd.ai.httpsse.client;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kd.ai.httpsse.TestServer;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.rx.SSESubscriber;

import org.junit.Test;

public class SSEClientTest {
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
        assertEquals(asList("data:你好", "", "data:é", "", "onComplete"), calls);
    }

    @Test
    public void errorStatusReachesOnErrorThenOnComplete() throws Exception {
        client().post(new SSEServiceInfo("gai", "unregistered"), "x", recorder);
        assertEquals(asList("onError reponse status :500", "onComplete"), calls);
    }
}
