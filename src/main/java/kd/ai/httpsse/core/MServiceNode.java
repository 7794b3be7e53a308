/*
 * Holds one node's host, web port and app name, and builds the URL of an SSE service on that node
 * from them and from SSEConfig settings.
 */
package kd.ai.httpsse.core;

import java.net.URI;
import java.net.URISyntaxException;

import kd.ai.httpsse.utils.StringUtils;

public class MServiceNode {
	private String host;
	private String port;
	private String appName;
	
	public MServiceNode(String host, String appName, String webPort) {
		this.host = host;
		this.appName = appName;
		this.port = webPort;
	}
	
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	public String getSSEServiceUri(SSEServiceInfo svc) {
	    String myHost = host;
	    if (SSEConfig.current().getSSEDevEnv()) {
	        myHost = "localhost";
        }
		String ctxUrl = SSEConfig.current().getContextUrl();
		try {
            String tenant = new URI(ctxUrl).getPath();
            if (StringUtils.isEmpty(tenant)) {
                tenant = "";
            }
            String sseServletPrefix = SSEConfig.current().getSSEServletPrefix();
            return String.format("http://%s:%s%s/%s/%s/%s", myHost, port, tenant, sseServletPrefix, svc.getAppId(), svc.getServiceClass());
        } catch (URISyntaxException e) {
		    throw new RuntimeException(e);
        }
	}
}
