/*
 * Tests routing to service nodes: a standalone web node relaying to a service node, choosing a
 * node by load and by app split, and building a node's service URI. Nodes, loads and split
 * settings come from system properties read by the stubs, and the After method clears them.
 */
package kd.ai.httpsse.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import kd.ai.httpsse.TestServer;
import kd.ai.httpsse.core.MServiceNode;
import kd.ai.httpsse.core.SSEServiceInfo;

import org.junit.After;
import org.junit.Test;

public class SSEServiceRouteTest {
    /**
     * Every property any test here may set; all are cleared after each test.
     */
    private static final String[] SETTINGS = {"instance.standaloneweb", "instance.appsplit", "mservice.nodes",
            "health.a", "health.b", "health.c", "appsplit.service.gai", "appsplit.service.custom",
            "domain.contextUrl", "bos.sse.servletprefix", "bos.sse.dev.env"};

    @After
    public void clearSettings() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
    }

    @Test
    public void standaloneWebNodeRelaysTheServiceNode() throws Exception {
        int target = TestServer.port();
        // A second server plays the standalone web node and relays to the shared server, which is
        // listed as the only node.
        int web = TestServer.start();
        System.setProperty("instance.standaloneweb", "true");
        // Fields are instanceId, ip, webPort and appName.
        System.setProperty("mservice.nodes", "b,127.0.0.1," + target + ",mservice");
        // The relay passes the encoded query on as it came and writes each line back with CRLF.
        assertEquals("200 data:你\r\n\r\ndata:b\r\n\r\n", TestServer.get(web, "sse/gai/splitPublisher?args=%E4%BD%A0,b"));
        // A failing service's 500 status and error event also pass through the relay unchanged.
        assertEquals("500 error:sample failure: q\r\n\r\n", TestServer.post(web, "sse/gai/failingService", "q"));
    }

    @Test
    public void picksTheLeastLoadedNodeOfTheApp() {
        // Loads a=3, b=1 and c=2: with app split off, b has the lowest load, so h2 is picked.
        System.setProperty("mservice.nodes", "a,h1,1,s1;b,h2,2,s2;c,h3,3,s1");
        System.setProperty("health.a", "3");
        System.setProperty("health.b", "1");
        System.setProperty("health.c", "2");
        assertEquals("h2", HealthServiceUtils.getHealthMServiceNode("gai").getHost());
        System.setProperty("instance.appsplit", "true");
        System.setProperty("appsplit.service.custom", "s1");
        // With app split on and custom set to s1, the result moves to h3, since c (load 2) is less
        // loaded than a (load 3), the other s1 node.
        assertEquals("h3", HealthServiceUtils.getHealthMServiceNode("gai").getHost());
        System.setProperty("appsplit.service.gai", "s2");
        // gai's own split service s2 now decides, and b is the only node on s2.
        assertEquals("h2", HealthServiceUtils.getHealthMServiceNode("gai").getHost());
        System.setProperty("appsplit.service.gai", "s9");
        // No node runs s9, so the lookup throws with the message below.
        try {
            HealthServiceUtils.getHealthMServiceNode("gai");
            fail();
        } catch (RuntimeException e) {
            assertEquals("can't find health instance to route", e.getMessage());
        }
    }

    @Test
    public void serviceUriTakesContextPathAndPrefix() {
        MServiceNode node = new MServiceNode("h1", "s1", "8082");
        SSEServiceInfo svc = new SSEServiceInfo("gai", "splitService");
        // With no settings the context path is /ierp and the prefix is sse.
        assertEquals("http://h1:8082/ierp/sse/gai/splitService", node.getSSEServiceUri(svc));
        System.setProperty("domain.contextUrl", "http://web:80/erp");
        System.setProperty("bos.sse.servletprefix", "events");
        System.setProperty("bos.sse.dev.env", "true");
        assertEquals("http://localhost:8082/erp/events/gai/splitService", node.getSSEServiceUri(svc));
    }
}
