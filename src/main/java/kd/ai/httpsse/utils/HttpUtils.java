/*
 * Provides helpers for the SSE HTTP path: reading the forward flag, query values and body from a
 * request, resolving the service a URL names, and setting SSE request and response headers. It
 * also writes one formatted message to a servlet stream and flushes it at once. getService checks
 * ServiceInfoRepo first and, unless SSEConfig disables it, falls back to building a service info
 * from the URL itself.
 */
package kd.ai.httpsse.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.ServiceInfoRepo;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Http Utils Class
 *
 */

public class HttpUtils {

    public static final String FORWARD_KEY = "IS_Forwarded";

    public static final String TRACEID_KEY = "traceId";

    public static boolean getForwarded(HttpServletRequest request) {
        String forwarded = request.getHeader(FORWARD_KEY);
        // A missing header, or any value other than "true" ignoring case, gives false.
        return Boolean.parseBoolean(forwarded);
    }

    /**
     * Only headers the caller has not already set are added, so the caller's values take
     * precedence.
     */
    public static void setRequestHeaders(HttpUriRequest request) {
        if(!request.containsHeader("Accept")) {
            request.addHeader("Accept", "text/event-stream");
        }
        if(!request.containsHeader("Cache-Control")) {
            request.addHeader("Cache-Control", "no-cache");
        }
        if(!request.containsHeader("Connection")){
            request.addHeader("Connection", "keep-alive");
        }
        if(!request.containsHeader("Content-Type")) {
            request.addHeader("Content-Type", "application/json;charset=utf-8");
        }
    }

    public static String getQueryString(HttpServletRequest request, String key, String defaultValue) {
        Map<String, String[]> map = request.getParameterMap();
        if (map.containsKey(key))
            return map.get(key)[0];
        return defaultValue;
    }

    public static String getRequestBody(HttpServletRequest request) {
        try {
            return readRequest(request);
        } catch (IOException e) {
            // The IOException is wrapped so callers do not have to handle a checked exception.
            throw new RuntimeException(e);
        }
    }

    public static SSEServiceInfo getService(HttpServletRequest request) {
        // For example, "/api/gai/chat" splits into "", "api", "gai", "chat"; with no svc parameter
        // the name is "chat", and if "chat" is unregistered the app id is "gai".
        String[] items = request.getRequestURI()
                .split("/");
        // A URI with no usable segments, such as "/" (which splits to an empty array), skips to
        // the exception at the end.
        if (items.length > 1) {
            String svcName = request.getParameter("svc");
            if (StringUtils.isEmpty(svcName)) {
                svcName = items[items.length - 1].trim(); // fall back to the last path segment
            }
            if (StringUtils.isEmpty(svcName)) {
                throw new IllegalArgumentException("Service name is empty");
            }
            // The name is validated whether it came from the svc parameter or from the path.
            if (!StringUtils.validateName(svcName)) {
                throw new IllegalArgumentException("svc name is illegal");
            }

            SSEServiceInfo svcInfo;
            if (ServiceInfoRepo.current().exists(svcName)) {
                svcInfo = ServiceInfoRepo.current().getServiceInfo(svcName);
            } else {
                // When class-name services are disabled, only names registered in ServiceInfoRepo
                // can be served.
                if (SSEConfig.current().getDisableSSEServiceClassName()) {
                    throw new RuntimeException(
                            "SSEService " + svcName + " is not registered");
                }
                // An unregistered name is used as the class name, and the second-to-last path
                // segment supplies the app id.
                String appId = items[items.length - 2].trim();
                svcInfo = new SSEServiceInfo(appId, svcName);
            }
            return svcInfo;
        }

        throw new IllegalArgumentException("URL illegal, no suitable service name or appId found");
    }

    public static void setResponseHeaders(HttpServletResponse response,
                                          Map<String, String> otherHeaders) {
        // Set Header
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/event-stream");
        response.setHeader("Connection", "keep-alive");
        // These headers are applied last with setHeader, so they can replace Connection;
        // otherHeaders must not be null.
        for (Map.Entry<String, String> entry : otherHeaders.entrySet()) {
            response.setHeader(entry.getKey(), entry.getValue());
        }
    }

    public static void outputOnce(ServletOutputStream outputStream, String msg, String format) throws IOException {
        // A null or empty format sends msg unchanged; otherwise msg is the single argument, so a
        // format such as "data: %s\n\n" turns "hi" into "data: hi\n\n".
        if (!StringUtils.isEmpty(format))
            msg = String.format(format, msg);
        outputStream.write(StringUtils.toBytes(msg));
        // Flushing after every message lets the client receive each event at once instead of when
        // the buffer fills.
        outputStream.flush();
    }

    public static String readRequest(HttpServletRequest request) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
        return readReader(reader);
    }

    public static String readReader(BufferedReader reader) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        // readLine drops line terminators and none are added back, so a body "a\nb" is returned as
        // "ab".
        while ((line = reader.readLine()) != null)
            stringBuilder.append(line);
        return stringBuilder.toString();
    }
}
