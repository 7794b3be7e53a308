package kd.ai.httpsse.core;

/**
 * The app that deploys a service and the class that implements it.
 */
public class SSEServiceInfo {
    private final String appId;
    private final String serviceClass;

    public SSEServiceInfo(String appId, String serviceClass) {
        this.appId = appId;
        this.serviceClass = serviceClass;
    }

    public String getAppId() {
        return appId;
    }

    public String getServiceClass() {
        return serviceClass;
    }
}
