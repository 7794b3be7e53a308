/*
 * Starts the embedded web server for tests and makes blocking HTTP calls to it, giving the status
 * and the body as one string. port() starts one server lazily and shares it among every test in
 * the JVM. start() launches a further, separate server, which routing tests use as a second node.
 */
package kd.ai.httpsse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.web.WebServer;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The web-server stand-in on a free port, shared by the tests, and plain HTTP calls to it.
 */
public class TestServer {
    /**
     * 0 means no shared server has started yet; nothing here stops it, so the port stays valid for
     * the rest of the JVM.
     */
    private static int port;

    /**
     * Synchronized so that two tests asking for the port at once start only one server.
     */
    public static synchronized int port() throws Exception {
        if (port == 0) {
            port = start();
        }
        return port;
    }

    public static int start() throws Exception {
        // Port 0 lets the operating system pick a free port; the first connector's local port
        // shows which one it picked.
        Server server = WebServer.start(0);
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The status and the body of a GET, as "200 body". */
    public static String get(int port, String path) throws IOException {
        return call(new HttpGet("http://localhost:" + port + "/ierp/" + path));
    }

    public static String post(int port, String path, String body) throws IOException {
        HttpPost post = new HttpPost("http://localhost:" + port + "/ierp/" + path);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return call(post);
    }

    /**
     * A new client for each call, so cookies and connections never carry over between calls.
     * EntityUtils reads the body to its end as UTF-8, so a streamed SSE reply comes back whole
     * once the server closes it.
     */
    private static String call(HttpUriRequest request) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            return response.getStatusLine().getStatusCode() + " "
                    + EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
