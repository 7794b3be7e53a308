package kd.bos.mservice.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's node registry. The system property mservice.nodes lists the nodes as
 * "instanceId,ip,webPort,appName" separated by ';'. The default is this node alone, at 127.0.0.1
 * and the port of web.port (8080).
 */
public class ServiceInfoManger {
    private static final ServiceInfoManger instance = new ServiceInfoManger();

    public static ServiceInfoManger getInstance() {
        return instance;
    }

    public List<ServiceInfo> getServiceList() {
        String nodes = System.getProperty("mservice.nodes",
                "local,127.0.0.1," + System.getProperty("web.port", "8080") + ",mservice");
        List<ServiceInfo> list = new ArrayList<>();
        for (String node : nodes.split(";")) {
            String[] fields = node.split(",");
            list.add(new ServiceInfo(fields[0], fields[1], fields[2], fields[3]));
        }
        return list;
    }
}
