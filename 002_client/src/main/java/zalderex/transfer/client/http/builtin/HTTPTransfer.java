/*
 * Configures and drives a shared HTTP client for transfer controllers. init() creates the client,
 * applies timeout, buffer size and encoding, detects a proxy, then walks the connection parameters
 * to collect cookies, proxy settings, MIME types and streaming options, and finally installs
 * cookies on the client. The proxy host and port fields are shared state: autoDetectProxy, the
 * init parameter loop and setProxyAuthentication write them, and authenticate reads them.
 * authenticate() probes the server and, on 401 or 407, gathers credentials, writes them back into
 * the parameter map and hands them to setWWWAuthentication or setProxyAuthentication. headInfo()
 * issues HEAD or MKCOL requests and turns the status into a header map or a ClientException.
 */
package zalderex.transfer.client.http.builtin;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base HTTP client implementing cookie/header/proxy helpers and transparent SSO/NTLM wiring.
 */
/*
 * <p>
 * This class can be considered as a basic central helper for everything related to the HTTP protocol
 *
 */
public abstract class HTTPTransfer extends AbstractTransferController
{
    private static final Log log = LogFactory.getLog(HTTPTransfer.class);

    /**
     * Prefixes for per-cookie parameters; a trailing digit after the prefix selects which cookie
     * the key belongs to, as parsed by loadCookie.
     */
    public static String COOKIENAME         = "cookiename";        //$NON-NLS-1$
    public static String COOKIEPATH         = "cookiepath";        //$NON-NLS-1$
    public static String COOKIEVALUE        = "cookievalue";       //$NON-NLS-1$
    public static String COOKIEOVERWRITE    = "cookieoverwrite";   //$NON-NLS-1$

    /**
     * Parameter whose value singleline asks the client to send all cookies in one header.
     */
    public static String COOKIEHEADER = "cookieheader"; //$NON-NLS-1$

    /**
     * Parameter holding user-defined MIME type mappings, passed as-is to the custom file name
     * map's updateMap.
     */
    public static String MIMETYPES  = "mimetypes"; //$NON-NLS-1$

    /**
     * Custom-parameter key naming a response header whose value replaces the status line in
     * headInfo's error text.
     */
    public static String ERRORHEADER = "errorheader"; //$NON-NLS-1$

    /**
     * Proxy parameter keys; init matches them case-insensitively, while authenticate and
     * setProxyAuthentication look them up by exact key in the parameter map.
     */
    public static String HTTPPROXYHOST   = "httpproxyhost";    //$NON-NLS-1$
    public static String HTTPPROXYPORT   = "httpproxyport";    //$NON-NLS-1$
    public static String HTTPPROXYUSERNAME = "httpproxyusername";  //$NON-NLS-1$
    public static String HTTPPROXYPASSWORD = "httpproxypassword";  //$NON-NLS-1$
    public static String HTTPPROXYNTLMHOST   = "httpproxyntlmhost";    //$NON-NLS-1$
    public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";  //$NON-NLS-1$

    /**
     * Server-side NTLM domain and workstation keys; a non-null domain makes setWWWAuthentication
     * build NTCredentials instead of plain credentials.
     */
    public static String HTTPNTLMHOST   = "httpntlmhost";    //$NON-NLS-1$
    public static String HTTPNTLMDOMAIN = "httpntlmdomain";  //$NON-NLS-1$

    /**
     * A value of get makes authenticate probe with GET; any other value or none probes with HEAD.
     */
    public static String HTTPAUTHMETHOD = "httpauthmethod";    //$NON-NLS-1$

    public static String WEAKSSL = "weakssl"; //$NON-NLS-1$

    /**
     * Value false turns streaming off and chunked turns chunked streaming on; any other value
     * leaves the client unchanged.
     */
    public static String STREAMINGMODE  = "streamingmode"; //$NON-NLS-1$

    public static String DEPRECATEDURL  = "url"; //$NON-NLS-1$
    /**
     * Key under which headInfo stores the numeric status code, as a string, next to the response
     * headers.
     */
    public static String STATUSCODEKEY  = "statuscode"; //$NON-NLS-1$

    /**
     * Map of client specific parameters
     */
    private HashMap customparameters;

    /**
     * Custom mime type resolver
     */
    private CustomFileNameMap filenamemap = null;

    /**
     * HTTP client to support HTTP(s)
     */

    private Client client = null;

    /**
     * Flag to overwrite or not cookie parameters
     */
    private boolean cookieoverwrite = false;

    /**
     * To enable/use a HTTP proxy
     */
    private String proxyhost = null;
    /**
     * -1 means no port; init installs a proxy only when the port is not -1 and the host is
     * non-empty.
     */
    private int proxyport = -1;

    /**
     * NTLM vs Basic
     */
    public String proxyAuthType = "Basic"; //$NON-NLS-1$

    /**
     * Creates the MIME map and the custom-parameter map up front so init's parameter loop can fill
     * them; the HTTP client itself exists only after init.
     */
    public HTTPTransfer()
    {
        super();

        this.filenamemap = new CustomFileNameMap();
        this.customparameters = new HashMap();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() throws ClientException
    {
        // Base initialisation runs first; then SSL registration happens before the client is
        // created, and the host configuration is set on the Client class rather than on the
        // instance.
        super.init();

        // Do specific client initialisation

        // 1) Register SSL When needed
        registerSSLSocketFactory();

        // 2) Create client
        client = new Client();

        // 3) Set HttpClient config
        Client.setHostConfiguration(getServerUrl().getHost(), getServerUrl().getPort(), getServerUrl().getProtocol());

        // 3.1) Timeout related config
        long timeout = getTimeOut();
        // A timeout of zero or less keeps the client's default; a positive value is narrowed to
        // int.
        if (timeout > 0) {
            client.setTimeout((int) timeout);
        }

        // The buffer size comes from the raw configuration; only a positive value is applied, to
        // both the send and receive buffers.
        int buffersize = (int) getRawConf().getLong(getRawConf().getProperty("buffersize")); //$NON-NLS-1$
        if (buffersize > 0)
        {
        	client.setSendBufferSize(buffersize);
        	client.setReceiveBufferSize(buffersize);
        	log.info("HTTP in/out buffer size = "+buffersize); //$NON-NLS-1$
        }
            
        
        
        // 3.2) HTTP identification
        // Force Agent/Version
        client.setUserAgent("ZaldeRex"); //$NON-NLS-1$

        // 3.3) HTTP encoding
        if (getEncoding() != null)
        {
            client.setEncoding(getEncoding());
        }

        // ////////////////////////////////////////////////////////////
        // Process Conf
        // ///////////////////////////////////////////////////////////
        String proxyUsername = null;
        String proxyPassword = null;
        String proxyNtlmHost = null;
        String proxyNtlmDomain = null;

        // Auto-detect first
        autoDetectProxy(getServerUrl());

        // ///////////////////////////////////////////////////////////
        // Process Parameters passed from the connection profile (if any)
        // ///////////////////////////////////////////////////////////
        TreeMap cookiesset = new TreeMap();
        // Cookies are grouped by id in a TreeMap, so they are later added in key order cookie0,
        // cookie1 and so on.
        Cookie cookie = null;

        // The loop runs after auto-detection, so explicit proxy host or port parameters override
        // detected values.
        if (super.getParameters(null) != null)
        {
            // Cookie keys are matched by case-sensitive prefix and all other keys
            // case-insensitively by whole name; any unrecognised key ends up in the custom
            // parameters.
            for (Iterator iterator = super.getParameters(null).keySet().iterator(); iterator.hasNext();)
            {
                String key = (String) iterator.next();
                String value = (String) super.getParameters(null).get(key);

                // Never write password values to the log
                String logValue = key.toLowerCase().indexOf("password") != -1 ? "****" : value; //$NON-NLS-1$ //$NON-NLS-2$
                log.debug(key + ":" + logValue); //$NON-NLS-1$

                // /CookieSection //////////////////////////////////////
                if (key.startsWith(COOKIENAME) || key.startsWith(COOKIEVALUE) || key.startsWith(COOKIEPATH)
                        || key.startsWith(COOKIEOVERWRITE))
                {
                    // Several keys, such as cookiename1 and cookievalue1, fill in the same Cookie
                    // entry in cookiesset.
                    loadCookie(key, value, cookiesset);
                }
                // /ProxySection //////////////////////////////////////
                else if (key.equalsIgnoreCase(HTTPPROXYHOST) || key.equalsIgnoreCase(HTTPPROXYPORT)
                        ||

                key.equalsIgnoreCase(HTTPPROXYUSERNAME) || key.equalsIgnoreCase(HTTPPROXYPASSWORD) ||

                key.equalsIgnoreCase(HTTPPROXYNTLMHOST) || key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)
                        )
                {
                    if (key.equalsIgnoreCase(HTTPPROXYUSERNAME))
                    {
                        proxyUsername = value;
                    }
                    if (key.equalsIgnoreCase(HTTPPROXYPASSWORD))
                    {
                        proxyPassword = value;
                    }
                    if (key.equalsIgnoreCase(HTTPPROXYNTLMHOST))
                    {
                        proxyNtlmHost = value;
                    }
                    if (key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN))
                    {
                        proxyNtlmDomain = value;
                    }

                    // Handle Proxy
                    if (key.equalsIgnoreCase(HTTPPROXYHOST))
                    {
                        this.proxyhost = value;
                    }

                    if (key.equalsIgnoreCase(HTTPPROXYPORT))
                    {
                        // Store
                        try
                        {
                            // A port that does not parse is logged and leaves the earlier value,
                            // either the detected port or -1.
                            this.proxyport = Integer.parseInt(value);
                        }
                        catch (NumberFormatException nbe)
                        {
                            log.info("Cannot load proxy port", nbe); //$NON-NLS-1$
                        }
                    }
                }
                // /MimeTypeSection //////////////////////////////////////
                else if (key.equalsIgnoreCase(MIMETYPES))
                {
                    // register user defined MimeTypes
                    this.getCustomFilenameMap().updateMap(value);
                }
                // /SSLSection ///////////////////////////////////////////
                else if (key.equalsIgnoreCase(WEAKSSL))
                {
                    // Already loaded
                }
                // /HTTP streaming ///////////////////////////////////////////
                else if (key.equalsIgnoreCase(STREAMINGMODE))
                {
                    if (value.equalsIgnoreCase("false")) //$NON-NLS-1$
                    {
                        client.setStreamingMode(false);
                    }
                    else if (value.equalsIgnoreCase("chunked")) //$NON-NLS-1$
                    {
                        client.setChunkedStreaming(true);
                    }
                }
                // /HTTP Realm ///////////////////////////////////////////
                else if (key.equalsIgnoreCase(HTTPAUTHMETHOD))
                {
                    // Used by authenticate()
                }
                // /HTTP Cookie Header ///////////////////////////////////////////
                else if (key.equalsIgnoreCase(COOKIEHEADER))
                {
                    if (value.equalsIgnoreCase("singleline")) //$NON-NLS-1$
                    {
                        client.setSingleCookieHeader(true);
                    }
                }
                else
                {
                    // Populate list of custom specific parameter
                    this.getCustomParameters().put(key, value);
                }
            }
        }

        // ////////////////////////////////////////////////////////////
        // HTTP proxy
        // ///////////////////////////////////////////////////////////
        if ((this.proxyhost != null) && (this.proxyport != -1) && !(this.proxyhost.equals("")))
        {
            // Both host and port must be known: for example, a host from http.proxyHost with no
            // port keeps -1, and no proxy is installed here.
            log.info("HTTP proxy enabled : " + this.proxyhost + ":" + this.proxyport); //$NON-NLS-1$ //$NON-NLS-2$
            // The proxy goes into a static field of HttpUtil, so it is shared by every instance
            // rather than held by this client.
            HttpUtil.proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(this.proxyhost,this.proxyport));
        }

        // ////////////////////////////////////////////////////////////
        // Add valid and extracted cookies
        // ///////////////////////////////////////////////////////////
        cookie = null;
        // Each collected cookie is added unless the client already holds one with the same name
        // for the server URL; cookieoverwrite forces it in anyway.
        for (Iterator iterator = cookiesset.keySet().iterator(); iterator.hasNext();)
        {
            cookie = (Cookie) cookiesset.get(iterator.next());

            // Client already have this current cookie ?
            boolean found = false;
            // The match is by name only, ignoring case and path, so a profile cookie named SESSION
            // matches an existing cookie named session.
            Cookie actualCookies[] = client.getCookies(getServerUrl().toString());
            if (actualCookies != null && actualCookies.length > 0)
            {
                for (int i = 0; i < actualCookies.length; i++)
                {
                    if (actualCookies[i].getName().equalsIgnoreCase(cookie.getName()))
                    {
                        found = true;
                        break;
                    }
                }
            }

            if (!found || cookieoverwrite)
            {
                client.setCookie(getServerUrl().toString(), cookie);
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        // Process SSO cookies
        //////////////////////////////////////////////////////////////////////////////////

        String sso_cookies = (String) super.getParameters(null).get("sso_cookies"); //$NON-NLS-1$

        // sso_cookies is a semicolon-separated list of name=value pairs: for "a=1; b=2" the split
        // gives "a=1" and " b=2", which are trimmed into cookies a and b, and pieces without = are
        // skipped.
        if ((sso_cookies != null) && (sso_cookies.length() > 0)) // Some SSO cookies to handle
        {
            sso_cookies = sso_cookies.trim();
            String[] pairs = sso_cookies.split(";"); //$NON-NLS-1$

            for (int i = 0; i < pairs.length; i++)
            {
                int pos = pairs[i].indexOf("="); //$NON-NLS-1$
                if (pos != -1) // Has something as cookie name
                {
                    // Only the first = separates name from value, so a value may itself contain =.
                    String cookiename = pairs[i].substring(0, pos).trim();
                    String cookievalue = pairs[i].substring(pos + 1, pairs[i].length()).trim();

                    cookie = new Cookie();

                    // MUST put domain base on serverUrl
                    cookie.setDomain(getServerUrl().getHost());
                    cookie.setPath("/"); //$NON-NLS-1$

                    cookie.setName(cookiename);
                    cookie.setValue(cookievalue);

                    // Unlike the profile cookies above, SSO cookies skip the same-name check and
                    // ignore cookieoverwrite.
                    client.setCookie(getServerUrl().toString(), cookie);
                }
            }
        }

        // ////////////////////////////////////////////////////////////
        // Other HTTP config
        // ///////////////////////////////////////////////////////////

        // Force single cookie header
        client.setSingleCookieHeader(true);
    }

    /**
     * Extract a Cookie from parameter using prefixing rules
     * 
     * @param key
     * @param value
     */
    protected Cookie loadCookie(String key, String value, TreeMap cookiesset)
    {
        // Returns null without touching the map when any argument is null or the key is not a
        // cookie key; otherwise returns the entry it created or updated.
        Cookie cookie = null;
        String cookieKey = "cookie"; //$NON-NLS-1$

        if (key == null || value == null || cookiesset == null)
        {
            return cookie;
        }

        // Cookie identification
        if (!key.startsWith(COOKIENAME) && !key.startsWith(COOKIEVALUE) && !key.startsWith(COOKIEPATH)
                && !key.startsWith(COOKIEOVERWRITE))
        {
            return cookie;
        }

        int id = -1;

        // Get cookie id (if any)
        try
        {
            // Only the last character is read as the id: cookiename2 gives 2, cookiename12 also
            // gives 2, and cookiename throws here and keeps -1.
            id = Integer.parseInt(key.substring(key.length() - 1, key.length()));
        }
        catch (NumberFormatException nbe)
        {
        }

        // No cookie id (the first one ?)
        if (id <= 0)
        {
            // No id and id 0 both map to cookie0, so cookiename and cookiename0 describe the same
            // cookie.
            id = 0;
        }

        // Compute key
        cookieKey = cookieKey + id;

        // Do we have this specific cookie in our map ?
        cookie = (Cookie) cookiesset.get(cookieKey);
        if (cookie == null)
        {
            // A new entry defaults to the server host as domain and / as path; a cookiepath key
            // replaces the path whenever it is processed.
            cookie = new Cookie();

            // MUST put domain base on serverUrl
            cookie.setDomain(getServerUrl().getHost());
            cookie.setPath("/"); //$NON-NLS-1$

            cookiesset.put(cookieKey, cookie);
        }

        // /CookieName //////////////////////////////////////
        if (key.startsWith(COOKIENAME))
        {
            cookie.setName(value);
        }
        // /CookieValue //////////////////////////////////////
        if (key.startsWith(COOKIEVALUE))
        {
            cookie.setValue(value);
        }
        // /CookiePath //////////////////////////////////////
        if (key.startsWith(COOKIEPATH))
        {
            cookie.setPath(value);
        }
        // /CookieOverwrite //////////////////////////////////////
        if (key.startsWith(COOKIEOVERWRITE))
        {
            // Global cookie overwrite flag
            if (value.equalsIgnoreCase("true")) //$NON-NLS-1$
            {
                // The flag is instance-wide, not per cookie, and this code only ever sets it to
                // true.
                this.cookieoverwrite = true;
            }
        }

        return cookie;
    }

    /**
     * Take care of inserting proper HTTPS registration.
     * <p>
     * Sub client might override this method to set any HTTPS compatible protocol
     * </p>
     */
    public void registerSSLSocketFactory()
    {
    }

    /**
     * Detect proxy settings from system properties, then the default ProxySelector,
     * then the browser proxy service.
     * 
     * @param url
     */
    protected void autoDetectProxy(URL url)
    {
        // Stage one reads http.proxyHost and http.proxyPort; the port is reset to -1 first so no
        // earlier value survives. Each later stage runs only while the host is still null or
        // empty.
        this.proxyhost = System.getProperty("http.proxyHost"); //$NON-NLS-1$
        this.proxyport = -1;

        log.debug("autoDetectProxy() ... try System property first"); //$NON-NLS-1$
        if (System.getProperty("http.proxyPort") != null) //$NON-NLS-1$
        {
            try
            {
                this.proxyport = Integer.parseInt(System.getProperty("http.proxyPort")); //$NON-NLS-1$
            }
            catch (NumberFormatException nbe)
            {
                log.info("Cannot load system proxy port", nbe); //$NON-NLS-1$
            }
        }

        log.debug("Auto-detect proxy settings : http.proxyHost = " + this.proxyhost); //$NON-NLS-1$
        log.debug("Auto-detect proxy settings : http.proxyPort = " + this.proxyport); //$NON-NLS-1$

        if (this.proxyhost == null || this.proxyhost.equals("")) //$NON-NLS-1$
        {
            log.debug("autoDetectProxy() ... Proxy Selector with 1.4 support"); //$NON-NLS-1$
            try
            {
                // ProxySelector is reached through reflection, so a missing class or method, or a
                // URL that is not a valid URI, lands in the catch and detection moves on.
                URI uri = new URI(url.toString());

                // Accessed through reflection
                Object selector = Class.forName("java.net.ProxySelector").getMethod("getDefault", (Class[]) null) //$NON-NLS-1$ //$NON-NLS-2$
                        .invoke(null, (Object[]) null);
                List proxies = (List) selector.getClass().getMethod("select", URI.class).invoke(selector, uri); //$NON-NLS-1$

                if (proxies != null)
                {
                    for (Iterator iterator = proxies.iterator(); iterator.hasNext();)
                    {
                        Object proxy = iterator.next();

                        java.lang.reflect.Method typeMethod = proxy.getClass().getMethod("type", (Class[]) null); //$NON-NLS-1$
                        log.info("Auto-detect proxy settings (ps): " + typeMethod.invoke(proxy, (Object[]) null)); //$NON-NLS-1$

                        // Proxy.address() is null for a DIRECT entry, so such entries are passed
                        // over by the check below.
                        InetSocketAddress address = (InetSocketAddress) proxy.getClass()
                                .getMethod("address", (Class[]) null).invoke(proxy, (Object[]) null); //$NON-NLS-1$

                        // First proxy with an address wins
                        if (address != null)
                        {
                            this.proxyhost = address.getHostName();
                            this.proxyport = address.getPort();
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Failures in this stage are logged at debug level only and never stop
                // initialisation.
                log.debug("Auto-detect proxy settings (ps): " + e.getMessage()); //$NON-NLS-1$
            }
        }

        if (this.proxyhost == null || this.proxyhost.equals("")) //$NON-NLS-1$
        {
            log.debug("autoDetectProxy() ... try J2SE SUN workaround"); //$NON-NLS-1$
            try
            {
                // Class.forName probes for the browser proxy service, and a ClassNotFoundException
                // skips this stage; only the first returned entry is used.
                Class.forName("com.sun.java.browser.net.ProxyService"); //$NON-NLS-1$
                ProxyInfo[] info = ProxyService.getProxyInfo(url);
                if (info != null && info.length > 0 && info[0] != null)
                {
                    this.proxyhost = info[0].getHost();
                    this.proxyport = info[0].getPort();
                }
            }
            catch (ClassNotFoundException cnfe)
            {
                log.debug("Auto-detect proxy settings (wka): " + cnfe.getMessage()); //$NON-NLS-1$
            }
            catch (IOException ioe)
            {
                log.debug("Auto-detect proxy settings (wka): " + ioe.getMessage()); //$NON-NLS-1$
            }
        }

        log.info("Final results for Auto-detect proxy settings : host = " + this.proxyhost); //$NON-NLS-1$
        log.info("Final results for Auto-detect proxy settings : port = " + this.proxyport); //$NON-NLS-1$
    }

    /**
     * Get host local name
     * 
     * @return an host Name or NULL
     */
    public String getHostname()
    {
        // Returns null when the local host cannot be resolved; this class uses the result as the
        // default NTLM workstation name.
        String hostName = null;

        try
        {
            hostName = java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (java.net.UnknownHostException uhe)
        {
            log.info("Cannot get hostname", uhe); //$NON-NLS-1$
        }

        return hostName;
    }

    /**
     * Retrieve HTTP header info from a given URL
     * 
     * @param url
     * @param customHeader
     * @param mkCol
     *            : if true performs a MKCOL-Request
     * @return the response headers and the status code
     * @throws ClientException
     */
    public Map headInfo(String url, Map customHeader, boolean mkCol) throws ClientException
    {
        // The returned map mixes response headers with the STATUSCODEKEY entry; a response header
        // with that same name would replace the status entry.
        HashMap headerMap = new HashMap();
        int statusCode = -1;
        Method method = null;
        
        // MKCOL and HEAD share the same flow; only the request method and the logged label differ.
        if (mkCol)
        {
        	method = new MkColMethod(url);
        }
        else
        {
        	method = new HeadMethod(url);
        }
        
        try
        {
            // Open
            if (customHeader != null)
            {
                String currentKey = null;
                for (Iterator iterator = customHeader.keySet().iterator(); iterator.hasNext();)
                {
                    currentKey = (String) iterator.next();
                    
                    method.setRequestHeader(currentKey, (String) customHeader.get(currentKey));
                }
            }
                        
            // An IOException is logged and rethrown wrapped in ClientException, so no status
            // reaches the code below.
            statusCode = getClient().executeMethod(method);
        }
        catch (IOException e)
        {
            log.error(e);
            throw new ClientException(e);
        }

        // Check for errors
        headerMap.put(STATUSCODEKEY, String.valueOf(statusCode));
        if (mkCol)
        	log.info("MkCol Status code = " + statusCode); //$NON-NLS-1$
        else
        	log.info("Head Status code = " + statusCode); //$NON-NLS-1$
        
        // Check for proxy authenticate method
        if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
        	
        	// On 407 the Proxy-Authenticate header is searched for ntlm so that proxyAuthType
        	// records the scheme the proxy asked for.
        	if (method.getResponseHeader("Proxy-Authenticate").toString().toLowerCase().indexOf("ntlm") != -1) {
        		// Nothing here sets the value back to Basic; it stays until the object is
        		// discarded.
        		proxyAuthType = " NTLM";
        	}
        	log.info(" Proxy authentication type : " + proxyAuthType);
        }

        // 403, 412 and 413 throw with the status line plus any EftHttpError header; 200, 201 and
        // 204 return all headers; 404 returns only the status code; every other code throws.
        if (statusCode != HttpURLConnection.HTTP_FORBIDDEN && statusCode != HttpURLConnection.HTTP_PRECON_FAILED
                && statusCode != HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
        {
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NOT_FOUND
                    || statusCode == HttpURLConnection.HTTP_NO_CONTENT
                    || statusCode == HttpURLConnection.HTTP_CREATED)
            {
                if (statusCode != HttpURLConnection.HTTP_NOT_FOUND) // Not Found
                {
                    // Get Headers
                    Header[] headers = method.getResponseHeaders();
                    Header header = null;

                    String hKey = null;
                    String hValue = null;

                    if (headers != null && headers.length > 0)
                    {
                        for (int i = 0; i < headers.length; i++)
                        {
                            header = headers[i];

                            hKey = header.getName();
                            hValue = header.getValue();

                            // Headers missing a name or a value are left out, and a repeated
                            // header name keeps only its last value in the map.
                            if (hKey != null && hValue != null)
                            {
                                headerMap.put(hKey, hValue);
                            }
                        }
                    }
                }

                method.releaseConnection();

                return headerMap;
            }
            else
            {
                // The status line is the default error text; the custom errorheader parameter,
                // when set and present in the response, replaces it entirely.
                String errorText = method.getStatusLine().toString();

                if (getCustomParameters() != null)
                {
                    String errorHeader = (String) getCustomParameters().get(ERRORHEADER);
                    if (errorHeader != null)
                    {
                        Header errorH = method.getResponseHeader(errorHeader);
                        if (errorH != null)
                        {
                            errorText = errorH.getValue();
                        }
                    }
                }

                method.releaseConnection();

                throw new ClientException("server error", errorText);
            }
        }
        else
        {
            // In this branch the EftHttpError value is appended to the status line rather than
            // replacing it, giving "<status line> =<value>".
            String errorText = method.getStatusLine().toString();
            Header errorH = method.getResponseHeader("EftHttpError");
            if (errorH != null)
            {
                errorText = errorText + " =" + errorH.getValue();
            }
            throw new ClientException("server error", errorText);
        }
    }

    /**
     * Authenticate
     * 
     * In particular intended for NTLM (Windows) but should support any mechanism returning a 401
     * <p>
     * Use should also activate Preemptive Auth to avoid useless first 401 sent by the server <br>
     * This will ensure to have just one GET / (when supported correctly by the server)
     * </p>
     */
    public void authenticate()
    {
        // Runs only when the authentication setting is auto, ignoring case. At most three probes
        // are made: authRetries is tested as 0, 1 and 2 before each increment, so the attempt
        // number passed on is 1, 2 or 3.
        if (getAuthentication() != null && getAuthentication().equalsIgnoreCase("auto")) //$NON-NLS-1$
        {
            boolean authenticated = false;
            int authRetries = 0;

            while (!authenticated && authRetries++ < 3)
            {
                Method m = null;
                // The probe method is read again on every attempt: get selects GET, anything else
                // HEAD.
                String authmethod = (String) super.getParameters(null).get(HTTPAUTHMETHOD);
                if (authmethod != null && authmethod.equalsIgnoreCase("get")) //$NON-NLS-1$
                {
                    m = new GetMethod(getServerUrl().toExternalForm());
                }
                else
                {
                    m = new HeadMethod(getServerUrl().toExternalForm());
                }

                int statusCode = -1;
                try
                {
                    statusCode = getClient().executeMethod(m);

                    AuthenticationModel model = new AuthenticationModel();
                    if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH)
                    {
                        model.setHttp(true);
                        model.setProxy(true);

                        // The proxy is shown as host or host:port; for example, a port of 8080
                        // gives proxyhost:8080, while -1 or 0 is left off.
                        String tmpServer = proxyhost;
                        if (proxyport > 0)
                        {
                            tmpServer = tmpServer + ":" + proxyport; //$NON-NLS-1$
                        }

                        model.setServer(tmpServer);

                        String tmpUser = (String) super.getParameters(null).get(HTTPPROXYUSERNAME);
                        if (tmpUser == null)
                        {
                            // When no proxy user is configured, the login name from the user.name
                            // system property is offered.
                            tmpUser = System.getProperty("user.name"); //$NON-NLS-1$
                        }
                        model.setUsername(tmpUser);

                        String tmpPassowrd = (String) super.getParameters(null).get(HTTPPROXYPASSWORD);
                        if (tmpPassowrd != null)
                        {
                            model.setPassword(tmpPassowrd.toCharArray());
                        }

                        // Scheme, realm and the NTLM flag come from the challenge header, so the
                        // domain and workstation are gathered only for NTLM challenges.
                        parseAuthenticateHeader(m.getResponseHeader("Proxy-Authenticate"), model);

                        if (model.isNTLM())
                        {
                            model.setDomain((String) super.getParameters(null).get(HTTPPROXYNTLMDOMAIN));

                            String host = (String) super.getParameters(null).get(HTTPPROXYNTLMHOST);
                            if (host == null)
                            {
                                host = getHostname();
                            }

                            model.setHost(host);
                        }

                        // A null result ends the method at once and leaves the stored parameters
                        // unchanged.
                        PasswordAuthentication pa = authenticate(model, authRetries);

                        // Cancel ?
                        if (pa == null)
                        {
                            return; //Cancel
                        }

                        // Set new parameter on Apply Credentials
                        super.getParameters(null).put(HTTPPROXYUSERNAME, pa.getUserName());
                        // Accepted credentials are written back into the shared parameter map
                        // because setProxyAuthentication(null) reads them from there; the loop
                        // then probes again to check them.
                        super.getParameters(null).put(HTTPPROXYPASSWORD, new String(pa.getPassword()));

                        // Only for NTLM and ONLY if the dialog has been called
                        if (model.isNTLM())
                        {
                            super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, model.getDomain());
                            super.getParameters(null).put(HTTPPROXYNTLMHOST, model.getHost());
                        }

                        setProxyAuthentication(null);
                    }
                    else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                    {

                        // For a 401 the server is named by the target URL host, plus :port only
                        // when the URL gives an explicit port, since URL.getPort is -1 otherwise.
                        String tmpServer = getServerUrl().getHost();
                        if (getServerUrl().getPort() > 0)
                        {
                            tmpServer = tmpServer + ":" + getServerUrl().getPort(); //$NON-NLS-1$
                        }

                        model.setServer(tmpServer);
                        model.setUsername(getUsername());
                        if (getPassword() != null)
                        {
                            model.setPassword(getPassword().toCharArray());
                        }
                        model.setHttp(true);
                        model.setProxy(false);

                        parseAuthenticateHeader(m.getResponseHeader("WWW-Authenticate"), model);

                        if (model.isNTLM())
                        {
                            model.setDomain((String) super.getParameters(null).get(HTTPNTLMDOMAIN));

                            String host = (String) super.getParameters(null).get(HTTPNTLMHOST);
                            if (host == null)
                            {
                                host = getHostname();
                            }
                            model.setHost(host);
                        }

                        PasswordAuthentication pa = authenticate(model, authRetries);

                        // Cancel ?
                        if (pa == null)
                        {
                            return; //Cancel
                        }

                        // Set new parameter on current rawconf and on Apply Credentials
                        getRawConf().getProperties().setProperty("username", pa.getUserName()); //$NON-NLS-1$
                        // Server credentials go both into the raw configuration and through the
                        // setters, because setWWWAuthentication reads getUsername and getPassword
                        // rather than the map.
                        getRawConf().getProperties().setProperty("password", new String(pa.getPassword())); //$NON-NLS-1$
                        setUsername(pa.getUserName());
                        setPassword(new String(pa.getPassword()));

                        // Only for NTLM and ONLY if the dialog has been called
                        if (model.isNTLM())
                        {
                            super.getParameters(null).put(HTTPNTLMDOMAIN, model.getDomain());
                            super.getParameters(null).put(HTTPNTLMHOST, model.getHost());
                        }

                        setWWWAuthentication(null);
                    }
                    else
                    {
                        // Authentication done or unauthorize code
                        return;
                    }
                }
                catch (Exception e)
                {
                    // Exceptions are only logged, and the failed attempt still counts toward the
                    // three-probe limit.
                    log.error(e);
                }
            }
        }
    }

    /**
     * Get proper header and try to extract authenticate info from it
     * 
     * @param HeaderValue
     * @param model
     */
    protected void parseAuthenticateHeader(Header HeaderValue, AuthenticationModel model)
    {
        // Does nothing for a null header or value. For Basic realm="files", realm= is found at
        // index 6, so the realm is the text from index 13 up to the last character, files, and the
        // scheme is Basic; these cuts assume a quoted realm.
        if (HeaderValue != null)
        {
            String headerText = HeaderValue.getValue();
            if (headerText != null)
            {
                int pos = headerText.indexOf("realm="); //$NON-NLS-1$
                // A realm= at index 0, or none at all, falls to the else branch, which only looks
                // for ntlm anywhere in the text.
                if (pos > 0)
                {
                    String realm = headerText.substring(pos + 7, headerText.length() - 1);
                    String scheme = headerText.substring(0, pos).trim();

                    model.setRealm(realm);
                    model.setScheme(scheme);

                    if (scheme.toLowerCase().startsWith("ntlm")) //$NON-NLS-1$
                    {
                        model.setNTLM(true);
                    }
                }
                else
                {
                    // probably an NTLM
                    if (headerText.toLowerCase().indexOf("ntlm") >= 0) //$NON-NLS-1$
                    {
                        model.setNTLM(true);
                        model.setScheme("NTLM"); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * setup client authentication from configuration
     */
    protected void setWWWAuthentication(HashMap parameters)
    {
        // A null argument falls back to the controller's parameter map. The username and password
        // come from getUsername and getPassword, not from the map, and nothing is set when either
        // is null.
        if (parameters == null)
        {
            parameters = super.getParameters(null);
        }

        String username = getUsername();
        String password = getPassword();
        Credentials creds = null;

        if (username != null && password != null)
        {
            if (super.getParameters(null) != null)
            {
                String httpntlmdomain = (String) parameters.get(HTTPNTLMDOMAIN);
                String httpntlmhost = (String) parameters.get(HTTPNTLMHOST);

                // A configured NTLM domain selects NTCredentials, and the workstation defaults to
                // the local host name.
                if (httpntlmdomain != null)
                {
                    if (httpntlmhost == null)
                    {
                        httpntlmhost = getHostname();
                    }
                    // Handle NTLM syntax for username
                    if (username.lastIndexOf("\\") > 0) //$NON-NLS-1$
                    {
                        username = username.substring(username.lastIndexOf("\\") + 1); //$NON-NLS-1$
                    }

                    log.info("Hostname for NTLM: "+httpntlmhost); //$NON-NLS-1$

                    creds = new NTCredentials(username, password, httpntlmhost, httpntlmdomain);
                }
            }

            if (creds == null)
            {
                creds = new Credentials(username, password);
            }
            client.setCredentials(creds);
            // preemptiveauth sends the credentials with the first request, without waiting for a 401
            client.setAuthenticationPreemptive(getPreemptiveAuth());

            log.info("HTTP credentials set"); //$NON-NLS-1$
        }
    }

    /**
     * setup client proxy authentication from configuration
     */
    protected void setProxyAuthentication(HashMap parameters)
    {
        // A null argument falls back to the parameter map. The proxy location is updated only when
        // both the host and port strings are non-empty.
        if (parameters == null)
        {
            parameters = super.getParameters(null);
        }

        if (parameters != null)
        {
            // Proxy protocol and location
            String proxyTmp = (String) parameters.get(HTTPPROXYHOST);
            String proxyPorTmp = (String) parameters.get(HTTPPROXYPORT);

            boolean preemptiveAuth = getPreemptiveAuth();

            if (proxyTmp != null && proxyTmp.length() > 0 && proxyPorTmp != null && proxyPorTmp.length() > 0)
            {
                // Update it
                this.proxyhost = proxyTmp;

                // Convert port
                this.proxyport = -1;
                try
                {
                    this.proxyport = Integer.parseInt(proxyPorTmp);
                }
                catch (NumberFormatException nbe)
                {
                    log.debug("Cannot load proxy port", nbe); //$NON-NLS-1$
                }

                log.info("HTTP proxy enabled: " + this.proxyhost + ":" + this.proxyport); //$NON-NLS-1$ //$NON-NLS-2$
                
                // Overwrites the static proxy that init may have installed, with the host and port
                // just read.
                HttpUtil.proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(this.proxyhost,this.proxyport));
            }

            String httpproxyusername = (String) parameters.get(HTTPPROXYUSERNAME);
            String httpproxypassword = (String) parameters.get(HTTPPROXYPASSWORD);

            String httpproxyntlmdomain = (String) parameters.get(HTTPPROXYNTLMDOMAIN);
            String httpproxyntlmhost = (String) parameters.get(HTTPPROXYNTLMHOST);

            // Credentials and the preemptive flag are applied only when both a proxy username and
            // a proxy password are present.
            if (httpproxyusername != null && httpproxypassword != null)
            {
                if (preemptiveAuth)
                    log.info("Preemptive Proxy Auth Set to TRUE");
                else
                    log.info("Preemptive Proxy Auth Set to FALSE");
                
                client.setAuthenticationPreemptive(preemptiveAuth);
                
                Credentials creds = null;

                // prevent potential NTLM protocol failure
                String httpntlmdomain = (String) super.getParameters(null).get(HTTPNTLMDOMAIN);

                // Precedence: a server-level NTLM domain comes first and uses the proxy host as
                // workstation, then the proxy NTLM domain with its workstation defaulting to the
                // local name, then plain credentials.
                if (httpntlmdomain != null)
                {
                    creds = new NTCredentials(httpproxyusername, httpproxypassword, this.proxyhost, httpntlmdomain);
                    log.info("HTTP NTLM proxy credentials set");
                }
                else if (httpproxyntlmdomain != null)
                {
                    if (httpproxyntlmhost == null)
                    {
                        httpproxyntlmhost = getHostname();
                    }

                    log.info("Hostname for NTLM: "+httpproxyntlmhost); //$NON-NLS-1$

                    creds = new NTCredentials(httpproxyusername, httpproxypassword, httpproxyntlmhost,
                            httpproxyntlmdomain);
                }
                else
                {
                    creds = new Credentials(httpproxyusername, httpproxypassword);
                }

                client.setProxyCredentials(creds);
                
                log.info("HTTP proxy credentials set"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Holds every init parameter not handled by a named section, such as errorheader, which
     * headInfo reads.
     */
    public HashMap getCustomParameters()
    {
        return customparameters;
    }

    public CustomFileNameMap getCustomFilenameMap()
    {
        return filenamemap;
    }

    /**
     * Null until init has run; headInfo and authenticate both go through this getter.
     */
    public Client getClient()
    {
        return client;
    }

    @Override
    public abstract void begin();

    @Override
    public abstract void cancel();

    @Override
    public abstract Object execute() throws ClientException;
}
