package kd.bos.mservice.appsplit;

/**
 * Stand-in for the platform's app split registry: the split service of an app is the system
 * property appsplit.service.<appId>, or null.
 */
public class AppSplitServiceManager {
    public static String getAppSplitService(String appId) {
        return System.getProperty("appsplit.service." + appId);
    }
}
