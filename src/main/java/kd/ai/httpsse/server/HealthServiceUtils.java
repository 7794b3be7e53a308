/*
 * Picks a microservice node to serve an application. Under app split, the app id is mapped to an
 * app name, falling back to the service registered for "custom". Otherwise every listed node is a
 * candidate. Among the candidates, the node with the lowest value from ClusterHealth.getHealth
 * wins, and ties are broken at random. The other helpers pass through the deployment mode reported
 * by Instance.
 */
package kd.ai.httpsse.server;

import java.security.SecureRandom;
import java.util.List;

import kd.ai.httpsse.core.MServiceNode;
import kd.ai.httpsse.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.appsplit.AppSplitServiceManager;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;

import org.apache.commons.lang.ArrayUtils;

public class HealthServiceUtils {
    private static Log log = LogFactory.getLog(HealthServiceUtils.class);

    private static final String CUSTOM_APP_ID = "custom";

    private static final SecureRandom random = new SecureRandom();

    public static boolean isStandaloneWebNode(){
        return Instance.isStandaloneWebNode();
    }

    public static boolean isWebMserviceInOne(){
        return Instance.isWebMserviceInOne();
    }

    /**
     * Without app split, every node that is not a standalone web node counts as deploying every
     * app. With app split, the app id must be among this instance's app ids.
     */
    public static boolean isDeployApp(String appId){
        if(!Instance.isAppSplit()){
            return !Instance.isStandaloneWebNode();
        }
        return ArrayUtils.contains(Instance.getAppIds(),appId);
    }

    public static MServiceNode getHealthMServiceNode(String appId){
        if (StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appid is null");
        }
        String appName = null;
        if (Instance.isAppSplit()) {
            appName = AppSplitServiceManager.getAppSplitService(appId);
            if (StringUtils.isEmpty(appName)) {
                appName = AppSplitServiceManager.getAppSplitService(CUSTOM_APP_ID);
            }
            if (StringUtils.isEmpty(appName)) {
                throw new RuntimeException("the app " + appId + " is not deployment");
            }
        }

        List<ServiceInfo> serviceInfoList = ServiceInfoManger.getInstance().getServiceList();
        if (serviceInfoList == null) {
            throw new RuntimeException("can't find microservice node info");
        }

        // -2.0 marks that no candidate has been seen yet, so the first matching node always
        // becomes the current minimum.
        double leastLoad = -2.0;
        int leastCount = 0;
        // Sized to the whole list so that a tie across every node still fits. Only slots 0 to
        // leastCount-1 are meaningful.
        int[] leastIndices = new int[serviceInfoList.size()];
        for (int i = 0; i < serviceInfoList.size(); i++) {
            ServiceInfo serviceInfo = serviceInfoList.get(i);
            // appName stays null when app split is off, so every node matches.
            if (appName == null || appName.equals(serviceInfo.getAppName())) {
                double activeLoad = ClusterHealth.getHealth(serviceInfo.getInstanceId());
                if ((leastLoad == -2.0) || (activeLoad < leastLoad)) {
                    leastLoad = activeLoad;
                    leastCount = 1;
                    leastIndices[0] = i;
                } else if (activeLoad == leastLoad) {
                    leastIndices[leastCount++] = i;
                }
            }
        }

        ServiceInfo choose;
        if (leastCount == 0) {
            choose = null;
        } else if (leastCount == 1) {
            choose = serviceInfoList.get(leastIndices[0]);
        } else {
            choose = serviceInfoList.get(leastIndices[random.nextInt(leastCount)]);
        }

        // Reached when the service list is empty or no node carries the resolved app name.
        if (choose == null) {
            throw new RuntimeException("can't find health instance to route");
        }

        return new MServiceNode(choose.getIp(),choose.getAppName(),choose.getWebPort());
    }
}
