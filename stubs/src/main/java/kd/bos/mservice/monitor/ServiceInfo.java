package kd.bos.mservice.monitor;

/**
 * Stand-in for the platform's description of one service node.
 */
public class ServiceInfo {
    private final String instanceId;
    private final String ip;
    private final String webPort;
    private final String appName;

    public ServiceInfo(String instanceId, String ip, String webPort, String appName) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.webPort = webPort;
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public String getWebPort() {
        return webPort;
    }

    public String getAppName() {
        return appName;
    }
}
