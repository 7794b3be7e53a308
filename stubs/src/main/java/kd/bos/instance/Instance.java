package kd.bos.instance;

/**
 * Stand-in for the platform's view of this node's deployment, read from system properties:
 * instance.standaloneweb, instance.appsplit and instance.appids (comma separated). The defaults
 * describe a node that deploys every app.
 */
public class Instance {
    public static boolean isStandaloneWebNode() {
        return Boolean.getBoolean("instance.standaloneweb");
    }

    public static boolean isWebMserviceInOne() {
        return !isStandaloneWebNode();
    }

    public static boolean isAppSplit() {
        return Boolean.getBoolean("instance.appsplit");
    }

    public static String[] getAppIds() {
        return System.getProperty("instance.appids", "").split(",");
    }
}
