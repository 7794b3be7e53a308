package kd.bos.mservice.monitor.healthmanage.cluster;

/**
 * Stand-in for the platform's cluster health: the load of an instance is the system property
 * health.<instanceId>, 0 when unset.
 */
public class ClusterHealth {
    public static double getHealth(String instanceId) {
        return Double.parseDouble(System.getProperty("health." + instanceId, "0"));
    }
}
