package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class creates http client given a concurrency value
 *
 */
public class HttpClientFactory {
	/**
	 * The factory is a process-wide singleton, so the concurrency setting and the pooled client
	 * are shared by every caller.
	 */
	private static final Log log = LogFactory.getLog(HttpClientFactory.class);
	
	private static HttpClientFactory instance = null;
	/**
	 * -1 means not set. While the value is zero or below, getClient hands out unshared clients.
	 */
	private int concurrency = -1;
	
	private HttpClient client = null;
	private MultiThreadedHttpConnectionManager manager = null;
	
	private HttpClientFactory(){
		manager = new MultiThreadedHttpConnectionManager();
		// create an HttpClient with the MultiThreadedHttpConnectionManager.
	    // This connection manager must be used if more than one thread will
	    // be using the HttpClient.
	    client = new HttpClient(manager);
	}
		
	public static synchronized HttpClientFactory getInstance(){
		if (instance==null) instance = new HttpClientFactory();
		return instance;
	}
	
	/**
	 * Only after a positive concurrency is set does this return the one pooled client. Otherwise
	 * every call builds a fresh HttpClient with its own default connection manager.
	 */
	public HttpClient getClient(){
		if (concurrency>0)
			return client;
		else return new HttpClient();
	}
	
	public void setConcurrency(String cc) {
		// keep old value
		int oldv = this.concurrency;
		
		if (cc!=null && !cc.equals("")){
			try {
				this.concurrency = Integer.parseInt(cc);
				log.info("Http simultaneous connections = " + this.concurrency);
				// The value is stored even when it is zero or negative, which switches getClient
				// back to fresh clients. The manager's per-host limit changes only for a new
				// positive value.
				if (this.concurrency>0){
					if (this.concurrency!=oldv){
						// set connections per host
						manager.setMaxConnectionsPerHost(this.concurrency);
					}
				}
			} catch (NumberFormatException e) {// if value cannot be parsed correctly,
				// keep the previous value
				log.info("Cannot parse concurrency" + e.getMessage());
			}
		}
		
	}
}
