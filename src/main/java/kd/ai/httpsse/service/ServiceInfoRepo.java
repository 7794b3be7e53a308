/*
 * Holds the map from service name to SSEServiceInfo (an app id and a class name). The map is
 * filled once from sseservices.properties when the single instance behind current() is built, and
 * register adds to it at run time.
 */
package kd.ai.httpsse.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.utils.ResourceUtils;

/**
 * Service info - Store svc & type
 *
 */

public class ServiceInfoRepo {
    private static final ServiceInfoRepo _current = new ServiceInfoRepo();

    public static ServiceInfoRepo current() {
        return _current;
    }

    Map<String, SSEServiceInfo> serviceInfoMap = new HashMap<>(10);

    private ServiceInfoRepo() {
        Properties props = ResourceUtils.loadProperties("sseservices.properties");
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            // Each value needs at least two comma-separated parts, the app id first and the class
            // name second, and any further parts are ignored; for example
            // "chat=app1,com.x.ChatSvc" maps "chat" to app "app1" and class "com.x.ChatSvc".
            String[] segments = value.split(",");
            serviceInfoMap.put(key, new SSEServiceInfo(segments[0], segments[1]));
        }
    }

    public void register(String svcName, Class<?> svcClazz, String appId) {
        // Duplicate names are rejected rather than overwritten, and this includes names loaded
        // from the properties file.
        if (serviceInfoMap.containsKey(svcName))
            throw new IllegalArgumentException("the svcName " + svcName + " is exists");
        serviceInfoMap.put(svcName, new SSEServiceInfo(appId, svcClazz.getName()));
    }

    public boolean exists(String svcName) {
        return serviceInfoMap.containsKey(svcName);
    }

    public SSEServiceInfo getServiceInfo(String svcName) {
        return serviceInfoMap.get(svcName);
    }
}
