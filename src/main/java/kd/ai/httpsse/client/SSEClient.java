/*
 * Sends a JSON POST to a service path under a base URI and streams the response body, line by
 * line, into an SSESubscriber. The post overloads build a path segment from an app id and a
 * service class, and each leads to the four-argument postUrl. That method seeds cookies, builds a
 * short-lived client over the shared static pool, joins the URI and sends the request. It then
 * reports the lines, any error and completion to the subscriber. The pool limits are read from
 * SSEConfig once, when the class loads.
 */
package kd.ai.httpsse.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.ai.httpsse.core.SSEConfig;
import kd.ai.httpsse.core.SSEServiceInfo;
import kd.ai.httpsse.service.rx.SSESubscriber;
import kd.ai.httpsse.utils.HttpUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Posts a JSON body and hands each line of the response to the subscriber. Every instance shares
 * one static connection pool; each instance has its own cookie store.
 */
public class SSEClient {
    /**
     * Each postUrl closes its own client in try-with-resources, and closing an HttpClient built on
     * a connection manager shuts that manager down. The no-op override keeps the one shared pool
     * alive across calls.
     */
    private static final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager() {
        @Override
        public void shutdown() {
            //prevent accidental close
        }
    };

    /**
     * This store is shared by all requests of this instance, so its cookies stay for its later
     * calls and never reach another instance's requests.
     */
    private final CookieStore cookieStore = new BasicCookieStore();
    
    static {
        // These are read once at class load, so later changes to the settings do not resize the
        // pool. The SSEConfig defaults are 100 connections in total and 20 per route.
        connManager.setMaxTotal(SSEConfig.current().getSSEClientMaxTotal());
        connManager.setDefaultMaxPerRoute(SSEConfig.current().getSSEClientDefaultMaxPerRoute());
    }

	private final URI baseUri;
	private final Map<String, String> defaultCookies;
	public SSEClient(URI baseUri) {
	    this(baseUri, new HashMap<>());
    }

    public SSEClient(URI baseUri, Map<String, String> defaultCookies) {
		this.baseUri = baseUri;
		this.defaultCookies = defaultCookies;
	}


    private URI joinUri(URI baseUri, String path, String query) throws Exception {
        String basePath = baseUri.getPath();
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        return new URI(
                baseUri.getScheme(),
                baseUri.getAuthority(),
                basePath + path,
                query,
                null);
    }
    
	public void post(SSEServiceInfo svcInfo, String json, SSESubscriber<? super String> sub) {
		// The segment is appId/serviceClass, which joinUri resolves against the base URI.
		String segment = svcInfo.getAppId()+"/"+svcInfo.getServiceClass();
		postUrl(segment, json, sub);
	}
	
	public void post(String serviceClazz, String json, SSESubscriber<? super String> sub) {
		// The app id is fixed to "gai", so the call goes to gai/<serviceClazz>.
		SSEServiceInfo svcInfo = new SSEServiceInfo("gai", serviceClazz);
		post(svcInfo, json, sub);
	}

    public void postUrl(String segment, String json, SSESubscriber<? super String> sub) {
	    postUrl(segment, null, json, sub);
    }
    
    /**
     * Each call adds the default cookies to this instance's store again, scoped to the base host and
     * "/". A cookie with the same name, domain and path replaces the stored one.
     */
    public void postUrl(String segment, String query, String json, SSESubscriber<? super String> sub) {
        for (Map.Entry<String, String> entry : defaultCookies.entrySet()) {
            BasicClientCookie cookie = new BasicClientCookie(entry.getKey(), entry.getValue());
            cookie.setDomain(baseUri.getHost());
            cookie.setPath("/");
            cookieStore.addCookie(cookie);
        }
        // Retries only when the server closed the connection without answering. executionCount
        // counts the attempts so far, so failures at counts 1, 2 and 3 retry and the fourth stops,
        // for at most four attempts.
        HttpRequestRetryHandler retryHandler = (exception, executionCount, context) -> {
            if (executionCount > 3) {
                return false;
            }
            if (exception instanceof NoHttpResponseException) {
                return true;
            }
            return false;
        };
		try(CloseableHttpClient client = HttpClients.custom()
		        .setConnectionManager(connManager)
                .setRetryHandler(retryHandler)
                .setDefaultCookieStore(cookieStore)
		        .build()) {
			URI urlAll = joinUri(baseUri, segment, query);
			HttpPost request = new HttpPost(urlAll);

			// Besides the cookie store, the same cookies are sent as an explicit header. For
			// example, {a=1, b=2} gives "a=1; b=2", in the map's iteration order.
			if (defaultCookies.size() > 0) {
                StringBuilder cookieHeader = new StringBuilder();
                for (Map.Entry<String, String> cookie : defaultCookies.entrySet()) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getKey()).append("=").append(cookie.getValue());
                }
                request.setHeader("Cookie", cookieHeader.toString());
            }
            RequestConfig requestConfig = RequestConfig.custom()
                    .setCookieSpec(CookieSpecs.STANDARD)
                    .build();
			request.setConfig(requestConfig);
			HttpUtils.setRequestHeaders(request);
			HttpEntity postEntity = new StringEntity(json, "UTF-8");
		    request.setEntity(postEntity);
		    try(CloseableHttpResponse response = client.execute(request);){
		    	int stateCode = response.getStatusLine().getStatusCode();
		    	// Only status 200 reads the body. Any other status, including other 2xx codes,
		    	// becomes onError carrying the code, and that body is not read.
		    	if (stateCode == HttpStatus.SC_OK) {
		    		HttpEntity entity = response.getEntity();
		    		if (entity != null) {
		    			// Reads UTF-8, as the server writes. Lines are passed through raw,
		    			// including "data:" prefixes and blank separator lines, with no SSE
		    			// parsing here.
		    			try(BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));){
		    				String line;
		    				while((line = reader.readLine())!=null) {
		    					sub.onNext(line);
		    				}
		    			}
		    		}
		    	} else {
					sub.onError(new RuntimeException("reponse status :" + stateCode));
		    	}
		    } finally {
		    	// Returns the connection to the shared pool even when reading fails or the
		    	// subscriber throws.
		    	request.releaseConnection();
		    }
		} catch (Exception ex) {
			// Failures in building the URI, sending or reading all land here, as do exceptions
			// thrown from onNext.
			sub.onError(ex);
		}
		// Runs after both the success path and the error path, so a subscriber may receive onError
		// followed by onComplete.
		sub.onComplete();
    }
}
