/*
 * Sends a Method request over its HttpURLConnection after applying this client's settings: user
 * agent, Basic credentials for the server and the proxy, encoding, timeout and streaming mode.
 * Unless authentication is preemptive, credentials are held back on the first try, and the request
 * is sent once more with them after a 407 or 401 answer. Cookies are stored and read through the
 * JVM-wide CookieHandler found at construction. A host prefix built from protocol, host and port
 * is kept in a static field shared by all clients.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import zalderex.transfer.client.util.Base64;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builtin client
 * 
 */
public class Client {

	private static final Log log = LogFactory.getLog(Client.class);
	public static final String WWWAUTHORIZATION = "Authorization";
	public static final String PROXYAUTHORIZATION = "Proxy-Authorization";
	public static final String BASICSCHEME = "Basic";
	public static final String USERAGENT = "User-Agent";

	/**
	 * Encoding
	 */
	private String encoding = "ISO-8859-1";

	/**
	 * Credentials
	 */
	private Credentials wwwCredentials = null;
	/**
	 * Proxy credentials go into the Proxy-Authorization header and the other credentials into
	 * Authorization; when a field is null, that header is never set.
	 */
	private Credentials proxyCredentials = null;
	private Base64 base64 = null;
	private String userAgent = null;
	private CookieHandler cookieHandler = null;

	/**
	 * Timeout
	 */
	private int timeOut = -1;

	/**
	 * Streaming mode
	 */
	private boolean streamingMode = true;

	/**
	 * Chunked streaming
	 */
	private boolean chunkedStreaming = false;
	/**
	 * executeMethod does not apply these buffer sizes; -1 means unset.
	 */
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;

	/**
	 * Cookies info
	 */
	private boolean singleCookieHeader = false;

	/**
	 * Authentication
	 */
	private boolean authenticationPreemptive = false;

	/**
	 * host configuration header
	 */
	private static String hostConfiguration = null;

	public Client() {
		base64 = new Base64();
		// Only the default handler present at construction is used; if none is installed,
		// setCookie does nothing and getCookies returns null.
		cookieHandler = CookieHandler.getDefault();
		
		if (cookieHandler==null){
			log.info("Using custom CookieHandler");
		} else {
			log.info("Using built-in CookieHandler");
		}
	}
	
	public static void setHostConfiguration(String host , int port , String protocol){
		String base = "";
		 if (protocol!=null) base+=protocol+"://";
		 if (host!=null) base += host;
		 if (port>0) base+=":"+port;
		 
		 hostConfiguration = base;
	}
	
	public static String getHostConfiguration(){
		return hostConfiguration;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public void setUserAgent(String userAgent){ 
		this.userAgent = userAgent;
	}
	
	public String getUserAgent(){ 
		return userAgent;
	}

	public void setCredentials(Credentials credentials) {
		this.wwwCredentials = credentials;
	}

	public void setProxyCredentials(Credentials proxyCredentials) {
		this.proxyCredentials = proxyCredentials;
	}

	public int getTimeout() {
		return timeOut;
	}
	
	public int getReceiveBufferSize(){
		return receiveBufferSize;
	}
	
	public void setReceiveBufferSize(int size){ 
		this.receiveBufferSize = size;	
	}
	
	public int getSendBufferSize(){
		return sendBufferSize;
	}
	
	public void setSendBufferSize(int size){ 
		this.sendBufferSize = size;	
	}
	
	public boolean isAuthenticationPreemptive(){
		return authenticationPreemptive;
	}
	
	public void setAuthenticationPreemptive(boolean val){ 
		this.authenticationPreemptive = val;
	}
	
	public boolean isSingleCookieHeader(){
		return this.singleCookieHeader;
	}
	
	public void setSingleCookieHeader(boolean val){ 
		this.singleCookieHeader = val;
	}

	public void setTimeout(int timeout) {
		this.timeOut = timeout;
	}

	public boolean isStreamingMode() {
		return streamingMode;
	}

	public void setStreamingMode(boolean streamingMode) {
		this.streamingMode = streamingMode;
	}

	public boolean isChunkedStreaming() {
		return chunkedStreaming;
	}

	public void setChunkedStreaming(boolean chunked) {
		this.chunkedStreaming = chunked;
	}

	public int executeMethod(Method method) throws IOException {
		return executeMethod(method, false, false);
	}

	/**
	 * The flags record which challenge has already been answered, so a 407 and a 401 each cause
	 * one retry with credentials, and the nested call does not retry that same challenge.
	 */
	private int executeMethod(Method method, boolean proxyAttempted,
			boolean wwwAttempted) throws IOException {

		// set the user agent property
		if (userAgent!=null){
			method.getConnection().setRequestProperty("User-Agent", userAgent);
		}
		
		// 	preemptive
		if (proxyCredentials != null) {
			// In preemptive mode the proxy header goes on the first request; otherwise it is sent
			// only on the retry after a 407.
			if (this.authenticationPreemptive) {
				setProxyAuthHeader(method);
			} else if (proxyAttempted) {
				setProxyAuthHeader(method);
			}
		}

		// preemptive
		if (wwwCredentials != null) {
			if (this.authenticationPreemptive) {
				setWWWAuthHeader(method);
			} else if (wwwAttempted) {
				setWWWAuthHeader(method);
			}
		}

		if (encoding != null) {
			method.setEncoding(this.encoding);
		}

		// A timeout of zero or less, such as the default -1, is not passed to the method.
		if (timeOut > 0) {
			method.setTimeOut(this.timeOut);
		}

		method.setStreamingMode(this.streamingMode);
		// Chunked mode is only ever switched on here; it is never passed as false.
		if (this.chunkedStreaming) {
			// if chunked streaming
			method.setChunkedStreaming(this.chunkedStreaming);
		}

		int statusCode = method.execute();

		// A 407 with proxy credentials in non-preemptive mode resets the method and sends it again
		// with the proxy header; the status of the retry replaces the first one.
		if (proxyCredentials != null && !authenticationPreemptive
				&& statusCode == HttpURLConnection.HTTP_PROXY_AUTH && !proxyAttempted) {
			method.reuse();
			statusCode = executeMethod(method, true, wwwAttempted);
		}

		// A 401 is handled the same way for server credentials; proxyAttempted is carried over, so
		// a proxy header that was already needed is sent again.
		if (wwwCredentials != null && !authenticationPreemptive && statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
				&& !wwwAttempted) {
			method.reuse();
			statusCode = executeMethod(method, proxyAttempted, true);
		}

		return statusCode;
	}

	/**
	 * add user name and password encoded in Base64
	 */
	protected void setWWWAuthHeader(Method method) {
			log.debug("Set WWW authentication");
			// This is the Basic scheme: credentials "a" and "b" give "a:b", which Base64 encodes
			// to "YTpi" and which is sent as "Basic YTpi".
			String toBeEncoded = wwwCredentials.getUsername() + ":"
					+ wwwCredentials.getPassword();
			String encoded = base64.encodeBase64(toBeEncoded);
			// A trailing CRLF from the encoder is cut so the header value stays on one line.
			if (encoded.endsWith("\r\n"))
				encoded = encoded.substring(0, encoded.length() - 2);
			method.getConnection().setRequestProperty(WWWAUTHORIZATION,
					BASICSCHEME + " " + encoded);
	}

	protected void setProxyAuthHeader(Method method) {
			log.debug("Set Proxy authentication");
			String toBeEncoded = proxyCredentials.getUsername() + ":"
					+ proxyCredentials.getPassword();
			// This uses the same encoding as setWWWAuthHeader, for the Proxy-Authorization header.
			String encoded = base64.encodeBase64(toBeEncoded);
			if (encoded.endsWith("\r\n"))
				encoded = encoded.substring(0, encoded.length() - 2);
			method.getConnection().setRequestProperty(PROXYAUTHORIZATION,
					BASICSCHEME + " " + encoded);
	}
	
	/**
	 * set a cookie
	 * 
	 * @param url url
	 * @param c Cookie
	 */
	public void setCookie(String url, Cookie c){
		
		try {
			URL u = new URL(url);
			if (cookieHandler!=null){
				
		       // The cookie is handed to the handler as if a response from this URL had carried it
		       // in a Set-Cookie header.
		       Map<String, List<String>> headers = new HashMap<String, List<String>>();
		       List<String> list = new Vector<String>();
		       list.add(c.toString());
		       
		       headers.put("Set-Cookie", list);
		       
		       // update the cookies
		       cookieHandler.put(u.toURI(), headers);
			}
		} catch (MalformedURLException e) {
			// Errors in URL parsing or storing are logged and not rethrown, so a bad URL simply
			// stores nothing.
			log.error(e);
		} catch (IOException e) {
			log.error(e);
		} catch (URISyntaxException e) {
			log.error(e);
		}
	}
	

	/**
	 * Get cookies for a given url
	 * 
	 * @param url url
	 * 
	 * @return Cookie[]
	 */
	public Cookie[] getCookies(String url){
		Cookie[] ret = null;
		
		if (cookieHandler!=null){

			try {
				URL u = new URL(url);
				
				// The handler is asked which Cookie request header it would send for this URL,
				// given no other request headers.
				Map<String, List<String>> headers = cookieHandler.get(u.toURI(), new HashMap<String, List<String>>());
				// Get the cookie HTTP request header
				if (headers!=null){
					List<String> cookie = headers.get("Cookie");
					if (cookie!=null && cookie.size()>0){
						// The array is sized to the number of header entries, but an entry with no
						// "=" after its first character is skipped, which leaves null slots at the
						// end.
						ret = new Cookie[cookie.size()];
						Iterator<String> itr = cookie.iterator();
						int i=0;
						while (itr.hasNext()){
							String c = itr.next();
							// parse
							int ind = c.indexOf("=");
							// The entry is split at the first "=": "sid=a=b" gives the name "sid"
							// and the value "a=b".
							if (ind>0){
								ret[i] = new Cookie();
								ret[i].setName(c.substring(0, ind));
								ret[i].setValue(c.substring(ind+1, c.length()));
								
								i++;
							}
						}
					}
				}
				
				
			} catch (MalformedURLException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			} catch (URISyntaxException e) {
				log.error(e);
			}
			
		}
		
		// The result is null when there is no handler, no Cookie header, or an error.
		return ret;
	}
}
