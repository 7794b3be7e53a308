/*
 * Forwards an SSE request to another node and relays that node's response. A per-request Router
 * builds the target URL from a healthy node (or loopback in dev mode) and copies the method, body
 * and filtered headers. It adds a forwarded marker and the trace id, sends the request through
 * Apache HttpClient on a shared connection pool, then copies the status and streams the body back
 * line by line.
 */
package kd.ai.httpsse.server.impl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.MServiceNode;
import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.server.HealthServiceUtils;
import kd.ai.httpsse.server.SSEServletBehavior;
import kd.ai.httpsse.utils.HttpUtils;
import kd.ai.httpsse.utils.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class SSEServiceRoute extends SSEServletBehavior {
    private static final Log log = LogFactory.getLog(SSEServiceRoute.class);
    /**
     * Router does not use this field; it reads the service info from the request itself.
     */
    private final SSEServiceInfo serviceInfo;

    public SSEServiceRoute(SSEServiceInfo svcInfo) {
        this.serviceInfo = svcInfo;
    }
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{
        new Router(request,response).forwardRequest();
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        new Router(request,response).forwardRequest();
    }

    /**
     * One Router per request. It holds the servlet request and response for the duration of one
     * forward.
     */
    private static class Router {
        private final HttpServletRequest request;

        private final HttpServletResponse response;

        private final SSEServiceInfo serviceInfo;

        /**
         * Shared by all Routers. shutdown is a no-op, so closing each per-request client in
         * try-with-resources leaves the pool and its connections alive.
         */
        private static final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(){
            @Override
            public void shutdown() {
            }
        };

        static {
            // Pool limits are read from config once, when Router is first loaded.
            connManager.setMaxTotal(SSEConfig.current().getSSERouterMaxTotal());
            connManager.setDefaultMaxPerRoute(SSEConfig.current().getSSERouterDefaultMaxPerRoute());
        }

        public Router(HttpServletRequest request, HttpServletResponse response){
            this.request = request;
            this.response = response;
            this.serviceInfo = HttpUtils.getService(request);
        }

        public void forwardRequest() throws IOException {
            // A fresh cookie store per forward keeps cookies set by one target response out of
            // other requests.
            CookieStore cookieStore = new BasicCookieStore();
            try (CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connManager)
                    .setDefaultCookieStore(cookieStore).build()) {

                String targetUrl = getForwardUrl();
                HttpUriRequest requestInternal;
                // Only POST carries a body. Any other method is forwarded as GET.
                if (request.getMethod().equalsIgnoreCase("POST")) {
                    HttpPost postRequest = new HttpPost(targetUrl);
                    String requestContent = HttpUtils.readRequest(request);
                    StringEntity entity = new StringEntity(requestContent, "UTF-8");
                    postRequest.setEntity(entity);
                    requestInternal = postRequest;
                } else {
                    requestInternal = new HttpGet(targetUrl);
                }

                Map<String, String> headers = getFilteredHeaders();
                // setHeader replaces rather than appends, so each header name appears once.
                headers.forEach(requestInternal::setHeader);

                // The target node sees this marker and executes the service instead of routing it
                // again.
                requestInternal.addHeader(HttpUtils.FORWARD_KEY, "true");
                String traceId = RequestContext.get().getTraceId();
                if (!StringUtils.isEmpty(traceId)) {
                    requestInternal.addHeader(HttpUtils.TRACEID_KEY, traceId);
                }

                HttpUtils.setRequestHeaders(requestInternal);
                // The servlet response gets the base headers with no extra ones.
                HttpUtils.setResponseHeaders(response,new HashMap<>());

                try (CloseableHttpResponse  resp = httpClient.execute(requestInternal)) {
                    // The status is copied before any body bytes, while the response can still
                    // take it.
                    response.setStatus(resp.getStatusLine().getStatusCode());
                    // With no entity, only the status is relayed.
                    if(resp.getEntity() != null){
                        try(BufferedReader reader  = new BufferedReader(
                                new InputStreamReader(resp.getEntity().getContent(), StandardCharsets.UTF_8))){
                            String line;
                            // Each line is written and flushed at once, so events reach the client
                            // as they arrive, as UTF-8 bytes. readLine drops line endings and println
                            // writes them back as CRLF, which SSE accepts.
                            while ((line = reader.readLine()) != null) {
                                response.getOutputStream().write(line.getBytes(StandardCharsets.UTF_8));
                                response.getOutputStream().println();
                                response.getOutputStream().flush();
                            }
                        }
                    }
                }
            }
        }


        /**
         * Copies every request header not in the configured ignore set. Multiple values are joined
         * with ", ", so two Accept values "a" and "b" become "a, b".
         */
        public Map<String, String> getFilteredHeaders() {
            Map<String, String> headers = new HashMap<>();
            Enumeration<String> headerNames = request.getHeaderNames();

            Set<String> ignoredHeaders = SSEConfig.current().getSSERouterIgnoredHeaders();

            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();

                if (ignoredHeaders.contains(headerName)) {
                    continue;
                }

                Enumeration<String> headerValues = request.getHeaders(headerName);
                List<String> values = Collections.list(headerValues);

                headers.put(headerName, String.join(", ", values));
            }

            return headers;
        }

        private String getForwardUrl() {
            try {
                MServiceNode node;
                if (SSEConfig.current().getSSEDevEnv()) {
                    // In dev mode the request goes back to this same server on the port it was
                    // received on.
                    node = new MServiceNode("127.0.0.1", serviceInfo.getAppId(), String.valueOf(request.getServerPort()));
                } else {
                    node = HealthServiceUtils.getHealthMServiceNode(serviceInfo.getAppId());
                }
                String requestURI = request.getRequestURI();
                if (StringUtils.isEmpty(requestURI)) {
                    throw new RuntimeException("Request URI is empty");
                }
                URI originalUri = new URI(requestURI);

                String newHost = node.getHost();
                String portStr = node.getPort();

                if (StringUtils.isEmpty(newHost) || StringUtils.isEmpty(portStr)) {
                    throw new RuntimeException("Invalid node configuration: host or port is empty");
                }
                // A non-numeric port throws NumberFormatException, which is caught below.
                int newPort = Integer.parseInt(portStr);

                String schema = originalUri.getScheme();
                if (StringUtils.isEmpty(schema)) {
                    schema = "http";
                }

                String queryString = request.getQueryString();

                String path = originalUri.getPath();
                if (StringUtils.isEmpty(path)) {
                    path = "/";
                }

                URI newUri = new URI(
                        schema,
                        originalUri.getUserInfo(),
                        newHost,
                        newPort,
                        path,
                        null,
                        originalUri.getFragment()
                );
                // The query string is still encoded, so it is appended as it came, not quoted again.
                if (queryString != null) {
                    newUri = new URI(newUri + "?" + queryString);
                }
                log.info("Forwarding request from {} to {}", originalUri, newUri);
                return newUri.toString();

            } catch (URISyntaxException e) {
                log.error("Failed to construct forward URL", e);
                throw new RuntimeException("Failed to construct forward URL: " + e.getMessage(), e);
            } catch (NumberFormatException e) {
                log.error("Invalid port number", e);
                throw new RuntimeException("Invalid port number: " + e.getMessage(), e);
            } catch (Exception e) {
                log.error("Unexpected error while constructing forward URL", e);
                throw new RuntimeException("Unexpected error while constructing forward URL: " + e.getMessage(), e);
            }
        }

    }

}
