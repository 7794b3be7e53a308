package kd.bos.web;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the platform's web server: embedded Jetty serving, under /ierp, the SSE servlet at
 * /sse/* and the OpenAPI dispatcher with the SSE API at /kapi/*. The port is web.port (8080).
 */
public class WebServer {
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("web.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler(server, "/ierp");
        context.addServlet("kd.ai.httpsse.server.SSEServlet", "/sse/*").setAsyncSupported(true);
        ServletHolder api = context.addServlet("kd.bos.openapi.common.spi.CustomApiDispatcher", "/kapi/*");
        api.setInitParameter("api", "kd.bos.httpsse.server.SSEServletApi");
        api.setAsyncSupported(true);
        server.start();
        return server;
    }
}
