/*
 * Decides per request whether this node runs the SSE service itself (SSEServiceExecute) or
 * forwards the request to a healthier node (SSEServiceRoute). Subclasses supply doGet and doPost.
 * In the dev environment the choice is random, which exercises both paths. Otherwise it depends on
 * the deployment mode that HealthServiceUtils reports.
 */
package kd.ai.httpsse.server;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.server.impl.SSEServiceExecute;
import kd.ai.httpsse.server.impl.SSEServiceRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class SSEServletBehavior {
    private static final Log log = LogFactory.getLog(SSEServletBehavior.class);

    /**
     * A forwarded request is always executed here, so it is never routed a second time. In dev
     * mode, each other request is executed or routed at random.
     */
    public static SSEServletBehavior getImpl(SSEServiceInfo svcInfo, boolean isForwarded) {

        if(SSEConfig.current().getSSEDevEnv()) {
            log.info("!!!sse thread id:"+Thread.currentThread().getId());
            log.info("!!!sse thread name:"+Thread.currentThread().getName());
            boolean toExecute = new SecureRandom().nextBoolean();
            if(toExecute){
                log.info("!!!execute directly!!!,times:" + executedRequestCount.incrementAndGet());
            } else {
                log.info("!!!execute by router");
            }
            if(isForwarded || toExecute){
                return new SSEServiceExecute(svcInfo);
            }
        }else {
            if (isForwarded || executeDirectly(svcInfo.getAppId())) {
                return new SSEServiceExecute(svcInfo);
            }
        }
        return new SSEServiceRoute(svcInfo);
    }

    /**
     * A standalone web node never executes services itself, so its requests are always routed.
     */
    private static boolean executeDirectly(String appId){
        boolean isStandaloneWebNode = HealthServiceUtils.isStandaloneWebNode();
        if(!isStandaloneWebNode){
            //集群部署：如果部署了该应用，那么直接执行；否则，转发到部署了该应用的节点执行
            return HealthServiceUtils.isDeployApp(appId);
        }
        return false;
    }

    /**
     * Counts only the dev-mode requests that were randomly executed directly, and is used just for
     * the log line.
     */
    private static final AtomicInteger executedRequestCount = new AtomicInteger();

    public abstract void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public abstract void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
