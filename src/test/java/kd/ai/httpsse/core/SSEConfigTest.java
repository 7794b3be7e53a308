/*
 * Tests how SSEConfig reads settings from system properties: a key prefixed with the tenant wins
 * over the plain key, an empty value counts as unset, and the other-headers setting is parsed into
 * a map.
 */
package kd.ai.httpsse.core;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

import org.junit.After;
import org.junit.Test;

public class SSEConfigTest {
    private final SSEConfig config = SSEConfig.current();

    /**
     * System properties and the thread's tenant are global state, so each test clears them to keep
     * them out of later tests.
     */
    @After
    public void clearSettings() {
        RequestContext.get().setTenantId(null);
        System.clearProperty("t1_bos.sse.servletprefix");
        System.clearProperty("bos.sse.servletprefix");
        System.clearProperty("bos.sse.server.otherheaders");
    }

    @Test
    public void tenantValueComesFirstAndEmptyCountsAsUnset() {
        RequestContext.get().setTenantId("t1");
        System.setProperty("t1_bos.sse.servletprefix", "tenant");
        System.setProperty("bos.sse.servletprefix", "plain");
        assertEquals("tenant", config.getSSEServletPrefix());
        // With tenant t1, t1_bos.sse.servletprefix is tried first; once it is empty the plain key
        // gives "plain", and once that is empty too the default "sse" applies.
        System.setProperty("t1_bos.sse.servletprefix", "");
        assertEquals("plain", config.getSSEServletPrefix());
        System.setProperty("bos.sse.servletprefix", "");
        assertEquals("sse", config.getSSEServletPrefix());
    }

    @Test
    public void otherHeadersKeepOnlyNameValuePairs() {
        System.setProperty("bos.sse.server.otherheaders", "A:1;broken;B:2:3;C:x");
        Map<String, String> expected = new HashMap<>();
        expected.put("A", "1");
        expected.put("C", "x");
        // Only entries that ':' splits into exactly two parts survive: "broken" has one part and
        // "B:2:3" has three, so both are dropped.
        assertEquals(expected, config.getSSEServerResponseOtherHeaders());
    }
}
