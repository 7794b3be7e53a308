/*
 * Exposes SSE settings as typed getters on one shared instance, each read from system properties
 * at call time with no caching. The int, boolean and string getters go through getProperty, which
 * tries a tenant-scoped key, then the plain key, then a built-in default. The two cluster getters
 * read only the plain system property. SSEClient's static initializer reads the client pool sizes
 * a single time.
 */
package kd.ai.httpsse.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public class SSEConfig {
    private SSEConfig() {
    }

    private static final SSEConfig _current = new SSEConfig();

    public static SSEConfig current() {
        return _current;
    }

    /**
     * The default maximum producer threads is twice this, e.g. 8 on a machine with 4 processors.
     */
    private static final int systemcorecount = Runtime.getRuntime().availableProcessors();

    public boolean getSSEDevEnv() {
        return getBoolConfigItem("bos.sse.dev.env", false);
    }

    public String getContextUrl() {
        return getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }

    public String getSSEServletPrefix() {
        return getProperty("bos.sse.servletprefix", "sse");
    }

    public boolean getSSEServerAsync() {
        return getBoolConfigItem("bos.sse.server.async", false);
    }

    public boolean getDisableSSEServiceClassName() {
        return getBoolConfigItem("bos.sse.server.disableclassname", true);
    }

    public int getAsyncContextTimeout() {
        return getIntConfigItem("bos.web.http.asynccontexttimeout", 5 * 60 * 1000);
    }

    public Map<String, String> getSSEServerResponseOtherHeaders() {
        Map<String, String> ret = new HashMap<>();
        // Entries are split on ';' and then on ':'. An entry without exactly one colon, such as
        // one whose value contains ':', is dropped. The default gives Cache-Control=no-cache and
        // X-Accel-Buffering=no.
        String headers = getProperty("bos.sse.server.otherheaders", "Cache-Control:no-cache;X-Accel-Buffering:no");
        for (String header : headers.split(";")) {
            String[] name_value = header.split(":");
            if (name_value.length == 2) {
                ret.put(name_value[0], name_value[1]);
            }
        }

        return ret;
    }

    @Deprecated
    public String getSSEServerMode() {
        return getProperty("bos.sse.server.mode", "normal");
    }

    public int getSSERxProducerCoreThreads() {
        return getIntConfigItem("bos.sse.rx.corethreads", 1);
    }

    public int getSSERxProducerMaxThreads() {
        return getIntConfigItem("bos.sse.rx.maxthreads", systemcorecount * 2);
    }

    public boolean getSingletonService() {
        return getBoolConfigItem("bos.sse.server.singeltonservice", true);
    }

    public String getEventErrorFormat() {
        // Each event is the value followed by two platform line separators, which end the event
        // for an SSE reader.
        return getProperty("bos.sse.server.errorformat", "error:%s" + System.lineSeparator() + System.lineSeparator());
    }

    public String getEventMessageFormat() {
        return getProperty("bos.sse.server.messageformat", "data:%s" + System.lineSeparator() + System.lineSeparator());
    }

    public int getSSEClientMaxTotal() {
        return getIntConfigItem("bos.sse.client.maxtotal", 100);
    }

    public int getSSEClientDefaultMaxPerRoute() {
        return getIntConfigItem("bos.sse.client.defaultmaxperroute", 20);
    }

    public int getSSERouterMaxTotal() {
        return getIntConfigItem("bos.sse.router.maxtotal", 100);
    }

    public int getSSERouterDefaultMaxPerRoute() {
        return getIntConfigItem("bos.sse.router.defaultmaxperroute", 20);
    }

    private int getIntConfigItem(String key, int defaultValue) {
        String v = getProperty(key, String.valueOf(defaultValue));
        // A non-numeric value throws NumberFormatException to the caller.
        return Integer.parseInt(v);
    }

    private boolean getBoolConfigItem(String key, boolean defaultValue) {
        String v = getProperty(key, String.valueOf(defaultValue));
        // Any value other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(v);
    }

    public Boolean getDisableClusterProperties() {
        String disable = getClusterProperty("ai.sse.clusterproperties.disable", "false");
        return Boolean.parseBoolean(disable);
    }

    public Set<String> getSSERouterIgnoredHeaders() {
        String headers = getClusterProperty("ai.sse.router.ignore-headers", "Content-Length,Host");
        // Names are not trimmed, so "Content-Length, Host" would keep a leading space on the
        // second name.
        return new HashSet<String>(Arrays.asList(headers.split(",")));
    }

    protected String getClusterProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    protected String getProperty(String key, String defaultValue) {
        // For tenant t and key k, looks up t_k first. The plain k is consulted only when cluster
        // properties are enabled. An empty value counts as unset at both steps.
        String tenantId = RequestContext.get().getTenantId();
        String pValue = System.getProperty(tenantId + "_" + key);
        if (!getDisableClusterProperties() &&
                StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }

        if (StringUtils.isEmpty(pValue)) {
            return defaultValue;
        }

        return pValue;
    }
}
