/*
 * Base class for HTTP transfer controllers: it configures an HttpClient from the controller
 * settings and parameters, probes the server, and installs server or proxy credentials. init()
 * must run before anything uses the client. It registers an optional HTTPS socket factory, takes a
 * client from the shared factory, sets host, timeouts, buffers and proxy, then sorts the
 * parameters into cookies, proxy settings, MIME types and a map of other values. headInfo() sends
 * a HEAD or MKCOL request and returns the response headers plus the status code, and throws
 * ClientException on error statuses. authenticate() answers 401 and 407 challenges by storing new
 * credentials in the parameters and applying them through setWWWAuthentication() or
 * setProxyAuthentication(), which share the proxyhost and proxyport fields with autoDetectProxy()
 * and init().
 */
package zalderex.transfer.client.http;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.http.builtin.CustomFileNameMap;
import zalderex.transfer.client.mdesign.AuthenticationModel;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract implementation of Transfer controller for HTTP
 *
 */
public abstract class HTTPTransfer extends AbstractTransferController {
    /**
     * ZaldeRex debug/logger
     */
    private static final Log log = LogFactory
            .getLog(HTTPTransfer.class);

    /**
     * Keys looked up in the controller parameter map by init(). The cookie keys are matched as
     * prefixes, so a trailing digit selects which cookie a key sets; the other keys are compared
     * whole, ignoring case.
     */
    public static String COOKIENAME = "cookiename";
    public static String COOKIEPATH = "cookiepath";
    public static String COOKIEVALUE = "cookievalue";
    public static String COOKIEOVERWRITE = "cookieoverwrite";
    public static String COOKIEHEADER = "cookieheader";
    public static String MIMETYPES = "mimetypes";

    /**
     * Names a response header whose value headInfo() uses as the error text in place of the status
     * line. init() does not consume this key, so it ends up in the custom parameter map.
     */
    public static String ERRORHEADER = "errorheader";

    /**
     * init() copies the proxy host and port into fields. authenticate() and
     * setProxyAuthentication() read the credential and NTLM values straight from the parameter
     * map.
     */
    public static String HTTPPROXYHOST = "httpproxyhost";
    public static String HTTPPROXYPORT = "httpproxyport";
    public static String HTTPPROXYUSERNAME = "httpproxyusername";
    public static String HTTPPROXYPASSWORD = "httpproxypassword";
    public static String HTTPPROXYNTLMHOST = "httpproxyntlmhost";
    public static String HTTPPROXYNTLMDOMAIN = "httpproxyntlmdomain";

    /**
     * A domain under HTTPNTLMDOMAIN makes setWWWAuthentication() build NT credentials.
     * setProxyAuthentication() also prefers it over the proxy NTLM domain.
     */
    public static String HTTPNTLMHOST = "httpntlmhost";
    public static String HTTPNTLMDOMAIN = "httpntlmdomain";

    /**
     * With the value "get", authenticate() probes with GET instead of HEAD. Like WEAKSSL, the
     * init() loop skips this key because it is read directly where it is used.
     */
    public static String HTTPAUTHMETHOD = "httpauthmethod";

    public static String WEAKSSL = "weakssl";
    public static String DEPRECATEDURL = "url";

    /**
     * Key under which headInfo() stores the numeric status as a decimal string, e.g. "404", next
     * to the response headers.
     */
    public static String STATUSCODEKEY = "statuscode";


    /**
     * Filled from the MIMETYPES parameter during init() through updateMap.
     */
    private CustomFileNameMap filenamemap = null;
    /**
     * Holds every parameter that init() does not recognise, under its original key, so headInfo()
     * and subclasses can look it up later.
     */
    private HashMap customparameters = null;
    /**
     * Null until init() has run; every request in this class goes through it.
     */
    private HttpClient client = null;

    /**
     * Set by loadCookie() when a cookieoverwrite key has the value "true". It lets configured
     * cookies be added even when a cookie of the same name is already in the client state.
     */
    private boolean cookieoverwrite = false;

    /**
     * Proxy target shared by autoDetectProxy(), init(), authenticate() and
     * setProxyAuthentication(). A port of -1 means no port is known, and init() applies a proxy
     * only when the host is non-empty and the port is not -1.
     */
    private String proxyhost = null;
    private int proxyport = -1;


    /**
     * Scheme taken from the last 407 response seen by headInfo(). It stays "Basic" unless a
     * Proxy-Authenticate header mentions ntlm.
     */
    public String proxyAuthType = "Basic";


    /**
     * Default constructor
     */
    public HTTPTransfer() {
        super();
        // Both collections are created here, so init() can fill them and the getters never return
        // null for them.
        filenamemap = new CustomFileNameMap();
        customparameters = new HashMap();
    }

    //overriden
    public void init() throws ClientException {
        // Runs before every step below, so the inherited getters used here are called only after
        // the superclass has initialised.
        super.init();

        // Registered before the client is obtained. Protocol.registerProtocol replaces the "https"
        // entry in HttpClient's process-wide protocol registry, so the change reaches every client
        // in the JVM, not only this one.
        this.registerSSLSocketFactory();

        // The client comes from a singleton factory, after the factory's concurrency has been set
        // from the "concurrency" property.
        HttpClientFactory httpClFactory = HttpClientFactory.getInstance();
        String concurrency = getRawConf().getProperty("concurrency");
        httpClFactory.setConcurrency(concurrency);

        client = httpClFactory.getClient();

        // Sets the default host, port and protocol from the server URL. A URL without an explicit
        // port passes -1 here, since URL.getPort() returns -1 in that case.
        HostConfiguration hostConfig = new HostConfiguration();
        hostConfig.setHost(
                getServerUrl().getHost(),
                getServerUrl().getPort(),
                getServerUrl().getProtocol());
        client.setHostConfiguration(hostConfig);

        // Only a positive timeout is applied, narrowed to int; zero or a negative value leaves the
        // client default.
        long socketTimeOut = getTimeOut();
        // socket timeout exists
        if (socketTimeOut > 0)
            client.getParams().setSoTimeout((int) socketTimeOut);

        int inOutBufferSize = (int) getRawConf().getLong(getRawConf().getProperty("buffersize"));

        // A non-positive size leaves the connection manager's buffer defaults; a positive size
        // sets send and receive buffers to the same value.
        if (inOutBufferSize > 0) {
            client.getHttpConnectionManager().getParams().setSendBufferSize(inOutBufferSize);
            client.getHttpConnectionManager().getParams().setReceiveBufferSize(inOutBufferSize);
            log.info("HTTP in/out " + "buffer size = " + inOutBufferSize);
        }

        client.getParams().setParameter("http.useragent", "ZaldeRex");

        // The charset for header elements is set only when an encoding is configured.
        if(getEncoding() != null)
            client.getParams().setParameter("http.protocol.element-charset", getEncoding());


        // Any retry setting other than -1 installs a handler with zero retries that does not
        // resend requests already sent.
        if (getRetry() != -1) {
            client.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(0, false));
        }

        // Detection runs before the parameter loop, so a proxy host or port found in the
        // parameters replaces what it finds. It also resets both fields before searching.
        autoDetectProxy(getServerUrl());

        String proxyUsername = null;
        String proxyPassword = null;
        String proxyNtlmHost = null;
        String proxyNtlmDomain = null;

        // Keyed "cookie0" to "cookie9" by loadCookie(), so the merge loop below adds cookies in
        // index order.
        TreeMap cookies = new TreeMap();
        Cookie currentCookie = null;
        // load various parameters into our instance
        if (super.getParameters(null) != null) {
            String key = null;
            String value = null;
            Iterator keyIterator = super.getParameters(null).keySet().iterator();
            while (keyIterator.hasNext()) {
                key = (String) keyIterator.next();
                value = (String) super.getParameters(null).get(key);

                log.debug(key + ":" + value);

                // Prefix matching lets "cookiename1", "cookievalue1" and "cookiepath1" all update
                // the same cookie in the map.
                if (key.startsWith(COOKIENAME)
                        || key.startsWith(COOKIEVALUE)
                        || key.startsWith(COOKIEPATH) || key.startsWith(COOKIEOVERWRITE)) {
                    currentCookie = loadCookie(key, value, cookies);
                } else if (key.equalsIgnoreCase(HTTPPROXYHOST)
                        || key.equalsIgnoreCase(HTTPPROXYPORT)
                        || key.equalsIgnoreCase(HTTPPROXYUSERNAME)
                        || key.equalsIgnoreCase(HTTPPROXYPASSWORD)
                        || key.equalsIgnoreCase(HTTPPROXYNTLMHOST)
                        || key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN)) {
                    if (key.equalsIgnoreCase(HTTPPROXYUSERNAME))
                        proxyUsername = value;
                    if (key.equalsIgnoreCase(HTTPPROXYPASSWORD))
                        proxyPassword = value;
                    if (key.equalsIgnoreCase(HTTPPROXYNTLMHOST))
                        proxyNtlmHost = value;
                    if (key.equalsIgnoreCase(HTTPPROXYNTLMDOMAIN))
                        proxyNtlmDomain = value;
                    if (key.equalsIgnoreCase(HTTPPROXYHOST))
                        proxyhost = value;
                    // An unparsable port is logged and leaves the detected port in place.
                    if (key.equalsIgnoreCase(HTTPPROXYPORT)) {
                        try {
                            proxyport = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            log.info("Cannot load proxy port", e);
                        }
                    }
                } else if (key.equalsIgnoreCase(MIMETYPES)) {
                    // The whole MIME mapping value is handed to the file name map.
                    getCustomFilenameMap().updateMap(value);
                } else if (key.equalsIgnoreCase(WEAKSSL)
                        || key.equalsIgnoreCase(HTTPAUTHMETHOD)) {
                    // handled elsewhere
                    continue;
                } else if (key.equalsIgnoreCase(COOKIEHEADER)) {
                    // Only "singleline" has an effect here; any other value is ignored.
                    if (value.equalsIgnoreCase("singleline"))
                        client.getParams().setParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, Boolean.TRUE);
                } else {
                    // Every unrecognised key, ERRORHEADER included, is kept for later lookup.
                    customparameters.put(key, value);
                }
            } // end-while enumerate configuration
        }

        // Example: host "proxy" with port 8080, from detection or from parameters, gives
        // setProxy("proxy", 8080). A host with port -1 leaves the client without a proxy.
        if (proxyhost != null && proxyport != -1 && !proxyhost.equals("")) {
            log.info("HTTP proxy enabled : " + proxyhost + ":" + proxyport);
            client.getHostConfiguration().setProxy(proxyhost, proxyport);
        }


        // support multiple cookies handling
        boolean cok = false;
        // When the client has no state, a fresh one is filled and then installed by setState at
        // the end.
        HttpState client_state = client.getState();
        if (client_state == null)
            client_state = new HttpState();
        String cookiekey = null;
        Iterator theCookies = cookies.keySet().iterator();
        while (theCookies.hasNext()) {
            cookiekey = (String) theCookies.next();
            cok = false;
            currentCookie = (Cookie) cookies.get(cookiekey);

            // A configured cookie is skipped when a cookie with the same name, compared ignoring
            // case, is already in the state, unless overwrite was requested. For example, an
            // existing "SID" blocks a configured "sid".
            Cookie[] client_cookies = client_state.getCookies();
            if (client_cookies != null && client_cookies.length > 0) {
                for (int cc = 0; cc < client_cookies.length; cc++) {
                    if (client_cookies[cc].getName().equalsIgnoreCase(currentCookie.getName()))
                        cok = true;
                }
            }
            if ((!cok) || (cookieoverwrite)) {
                client_state.addCookie(currentCookie);
            }
        }

        // process SSO cookies
        String ssolist = (String) super.getParameters(null).get("sso_cookies");
        // SSO cookies arrive as one semicolon-separated list of name=value pairs. They are added
        // without the duplicate-name check used above.
        if (ssolist != null && ssolist.length() > 0) {
            // There are SSO cookies
            String[] list = ssolist.trim().split(";");
            int i = -1;
            for (int j = 0; j < list.length; j++) {
                // Splits at the first "=", so "a=b=c" gives name "a" and value "b=c". Entries
                // without "=" are ignored. Example: " SID=1; lang=en" adds SID=1 and lang=en,
                // trimmed, for the server host with path "/".
                i = list[j].indexOf("=");
                if (i != -1) {
                    String name = list[j].substring(0, i).trim();
                    String value = list[j].substring(i + 1, list[j].length()).trim();
                    currentCookie = new Cookie();
                    currentCookie.setDomain(getServerUrl().getHost());
                    currentCookie.setPath("/");
                    currentCookie.setName(name);
                    currentCookie.setValue(value);
                    client_state.addCookie(currentCookie);
                }
            }
        }

        // Applied after the parameter loop, so the client always ends with the browser-compatible
        // cookie policy and a single Cookie header, whatever COOKIEHEADER said.
        client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
        client.getParams().setParameter(HttpMethodParams.SINGLE_COOKIE_HEADER, new Boolean(true));

        // Needed when a fresh HttpState was created above; otherwise the cookies would not reach
        // the client.
        client.setState(client_state);

    }

    /**
     * Get the cookie from a key/value pair and cookies collection.
     *
     * @param key     String the key, prefixed by the names in this class
     * @param value   String the Cookie value
     * @param cookies TreeMap the cookies collection (prefixed by cookie0...cookieN)
     * @return Cookie the cookie found (if only one cookie in the collection), or the current created Cookie (but stored in the collection!)
     *         It can be null if given parameters are invalid, and can return an existing cookie in the collection (updated)
     */
    protected Cookie loadCookie(String key, String value, TreeMap cookies) {
        Cookie cookie = null;
        String cookieName = "cookie";
        int pos = -1;
        String cnameStr = null;

        if (key != null && value != null && cookies != null
                && (key.startsWith(COOKIENAME)
                || key.startsWith(COOKIEVALUE)
                || key.startsWith(COOKIEPATH) || key.startsWith(COOKIEOVERWRITE))) {
            try {
                // Only the last character is read as the index. "cookiename2" maps to cookie2.
                // "cookiename" ends in "e", fails to parse and falls back to cookie0.
                // "cookiename12" also reads 2.
                pos = Integer.parseInt(key.substring(key.length() - 1, key.length()));
            } catch (NumberFormatException e) {
            }
            // The parsed value is 0 to 9, or -1 when parsing fails; anything not positive becomes
            // 0.
            if (pos <= 0)
                pos = 0;

            cnameStr = cookieName + pos;
            cookie = (Cookie) cookies.get(cnameStr);
            // A new cookie defaults to the server host and path "/", so a value key that arrives
            // before its name key still finds an entry to update.
            if (cookie == null) {
                cookie = new Cookie();
                cookie.setDomain(getServerUrl().getHost());
                cookie.setPath("/");
                cookies.put(cnameStr, cookie);
            }

            if (key.startsWith(COOKIENAME)) {
                cookie.setName(value);
            }
            if (key.startsWith(COOKIEVALUE)) {
                // todo test if valued encoded?
                cookie.setValue(value);
            }
            if (key.startsWith(COOKIEPATH)) {
                cookie.setPath(value);
            }
            // There is only one value to overwrite! not per cookie...
            if (key.startsWith(COOKIEOVERWRITE)) {
                // Only "true", ignoring case, sets the flag; nothing here clears it once it is
                // set.
                if (value.equalsIgnoreCase("true"))
                    cookieoverwrite = true;
            }

        }
        // Returns null when any argument is null or the key has no cookie prefix; nothing is added
        // to the map in that case.
        return cookie;
    }

    // SSL Fix...
    public void registerSSLSocketFactory() {
        // Does nothing without parameters, or unless weakssl is "true" or "dummy", ignoring case.
        if (super.getParameters(null) == null)
            return;

        String weakssl = (String) super.getParameters(null).get(WEAKSSL);

        if (weakssl != null && (weakssl.equalsIgnoreCase("true")
                || weakssl.equalsIgnoreCase("dummy"))) {
            try {
                Class sslProtoFactoryClass = null;

                if (weakssl.equalsIgnoreCase("dummy")) {
                    // SSLFactory that accept all certs without checking
                    sslProtoFactoryClass = Class.forName("zalderex.transfer.client.http.DummySSLProtocolSocketFactory");
                } else {
                    // Should need the optional lib : commons-httpclient-contrib-ssl
                    sslProtoFactoryClass = Class.forName("org.apache.commons.httpclient.contrib.ssl.EasySSLProtocolSocketFactory");
                }

                // Both factory classes are loaded by name and built through their no-argument
                // constructors, so neither is needed at compile time. A missing class or failing
                // constructor is caught below and logged, and no new https protocol is registered.
                SecureProtocolSocketFactory myfactory =
                        (SecureProtocolSocketFactory) sslProtoFactoryClass.getConstructor(new Class[]{}).newInstance(new Object[]{});
                // Registers the factory for scheme "https" with default port 443.
                Protocol.registerProtocol("https",
                        new Protocol(
                                "https",
                                myfactory,
                                443));

                log.info("WeakSSL registered for HTTPS");
            } catch (Exception e) {
                log.error("Cannot register WeakSSL for HTTPS", e);
            }
        }
    }

    /**
     * Fills proxyhost and proxyport from up to three sources, stopping at the first that yields a
     * host: the http.proxyHost and http.proxyPort system properties, then the default
     * java.net.ProxySelector, then the browser plug-in ProxyService. With http.proxyHost "proxy"
     * and http.proxyPort "3128", the other two sources are skipped and the fields become "proxy"
     * and 3128. A host without a port leaves the port at -1.
     */
    protected void autoDetectProxy(URL url) {
        proxyhost = System.getProperty("http.proxyHost");
        // Reset so that no value from an earlier call survives.
        proxyport = -1;

        log.debug("autoDetectProxy() ... try System property first");
        // first case for manual settings
        if (System.getProperty("http.proxyPort") != null) {
            try {
                proxyport = Integer.parseInt(System.getProperty("http.proxyPort"));
            } catch (NumberFormatException e) {
                log.info("Cannot load system proxy port", e);
            }
        }

        log.debug("Auto-detect proxy settings : "
                + "http.proxyHost = " + proxyhost);
        log.debug("Auto-detect proxy settings : "
                + "http.proxyPort = " + proxyport);

        // IF no host from system settings :
        if (proxyhost == null || proxyhost.equals("")) {
            Method m = null;
            // First Chance: Java 1.4+ support
            // Try java.net.proxySelector features
            log.debug("autoDetectProxy() ... Proxy Selector with 1.4 support");
            try {
                // ProxySelector is reached by reflection. Any failure, such as a bad URI, a
                // missing class or an invocation error, is logged at debug level, and detection
                // falls through to the next source.
                URI myuri = new URI(url.toString());
                Class psclass = Class.forName("java.net.ProxySelector");
                m = psclass.getMethod("getDefault", new Class[]{});
                Object proxyselector = m.invoke(null, new Object[]{});
                Object argsuri[] = new Object[1];
                argsuri[0] = myuri;
                // use reflexion to avoid compilation errors
                Method m_select = proxyselector.getClass().getMethod("select", new Class[]{URI.class});
                List itpl = (List) m_select.invoke(proxyselector, argsuri);
                if (itpl != null) {
                    Iterator ipls = itpl.iterator();
                    // The first proxy with a non-null address wins. A DIRECT entry has a null
                    // address and is passed over.
                    while (ipls.hasNext()) {
                        Object proxy = ipls.next();

                        m = proxy.getClass().getMethod("type", new Class[]{});
                        Object proxyType = m.invoke(proxy, new Object[]{});
                        log.info("Auto-detect proxy settings (ps): " + proxyType);

                        m = proxy.getClass().getMethod("address", new Class[]{});
                        InetSocketAddress inetSocketAddress = (InetSocketAddress) m.invoke(proxy, new Object[]{});
                        if (inetSocketAddress != null) {
                            // it may return null - no proxy.
                            proxyhost = inetSocketAddress.getHostName();
                            proxyport = inetSocketAddress.getPort();
                            break;
                        }
                    }
                }
            } catch (Exception e2) {
                log.debug("Auto-detect proxy settings (ps): " + e2.getMessage());
            }
        }

        // Second (last) chance : J2SE workaround :
        if (proxyhost == null || proxyhost.equals("")) {
            log.debug("autoDetectProxy() ... try J2SE SUN workaround");
            try {
                // Class.forName checks for the plug-in class first. When the class is absent, the
                // ClassNotFoundException is caught and the ProxyService call is never reached.
                // Only the first returned entry is used.
                Class proxyService = Class.forName("com.sun.java.browser.net.ProxyService");
                ProxyInfo[] proxyInfos = ProxyService.getProxyInfo(url);
                if (proxyInfos != null && proxyInfos.length > 0 && proxyInfos[0] != null) {
                    proxyhost = proxyInfos[0].getHost();
                    proxyport = proxyInfos[0].getPort();
                }
            } catch (ClassNotFoundException e3) {
                log.debug("Auto-detect proxy settings (wka): " + e3.getMessage());
            } catch (IOException e3) {
                log.debug("Auto-detect proxy settings (wka): " + e3.getMessage());
            }
        }

        log.info("Final results for Auto-detect proxy settings : "
                + "host = " + proxyhost);
        log.info("Final results for Auto-detect proxy settings : "
                + "port = " + proxyport);
    }

    /**
     * Returns the local host name, or null when the local host cannot be resolved. The NTLM code
     * uses it as a fallback when no NTLM host parameter is set.
     */
    public String getHostname() {
        String hostname = null;
        InetAddress addy;
        try {
            addy = InetAddress.getLocalHost();
            hostname = addy.getHostName();
        } catch (UnknownHostException e) {
            log.info("Cannot get hostname", e);
        }
        return hostname;
    }

    /**
     * Sends a HEAD (or MKCOL) request and collects the response headers.
     *
     * @param url     String
     * @param headers Map
     * @param withMkcol boolean
     * @return Map
     * @throws ClientException
     */

    public Map headInfo(String url, Map headers, boolean withMkcol) throws ClientException {
        HashMap resultMap = new HashMap();
        int statuscode = -1;

        HttpMethod httpMethod = null;
        // MKCOL is sent instead of HEAD when requested; in both cases the URL is used as given.
        if (withMkcol) {
            httpMethod = new MkColMethod(url);
        } else {
            httpMethod = new HeadMethod(url);
        }
        try {
            // Caller headers are set one by one; setRequestHeader replaces any earlier header with
            // the same name.
            if (headers != null) {
                Iterator keys = headers.keySet().iterator();
                String headername = null;
                while (keys.hasNext()) {
                    headername = (String) keys.next();
                    httpMethod.setRequestHeader(headername, (String) headers.get(headername));
                }
            }
            statuscode = getClient().executeMethod(httpMethod);
        } catch (HttpException e) {
            log.error(e);
            throw new ClientException(e);
        } catch (java.io.IOException e) {
            log.error(e);
            throw new ClientException(e);
        }

        //Store this code for further analysis, like PROPFIND on fail...
        resultMap.put(
                STATUSCODEKEY,
                String.valueOf(statuscode));

        if (withMkcol) {
            log.info("MkCol Status code = " + statuscode);
        } else {
            log.info("Head Status code = " + statuscode);
        }
        // On a 407 the Proxy-Authenticate header decides the recorded scheme. The call still ends
        // in the error branch below, because 407 is not one of the accepted codes.
        if (statuscode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
            String authhdr = httpMethod.getResponseHeader("Proxy-Authenticate").toString().toLowerCase();
            if (authhdr.indexOf("ntlm") != -1)
                proxyAuthType = " NTLM";
            log.info(" Proxy authentication type : " + proxyAuthType);
        }
        // 403, 412 and 413 fail at once. The message is the status line plus the EftHttpError
        // header value when present, e.g. "HTTP/1.1 403 Forbidden =x".
        if (statuscode == HttpStatus.SC_FORBIDDEN
                || statuscode == HttpStatus.SC_PRECONDITION_FAILED
                || statuscode == HttpStatus.SC_REQUEST_TOO_LONG) {
            String severr = httpMethod.getStatusLine().toString();
            Header eh = httpMethod.getResponseHeader("EftHttpError");
            if (eh != null) {
                severr += " =" + eh.getValue();
            }
            httpMethod.releaseConnection();
            throw new ClientException(
                    "server error",
                    severr);
        }

        // 404 counts as an answer, but the map then holds only the status key, so callers have to
        // check that key rather than rely on headers.
        if (statuscode == HttpStatus.SC_OK
                || statuscode == HttpStatus.SC_NO_CONTENT
                || statuscode == HttpStatus.SC_CREATED
                || statuscode == HttpStatus.SC_NOT_FOUND) {
            if (statuscode != HttpStatus.SC_NOT_FOUND) {
                Header[] myheader = httpMethod.getResponseHeaders();
                if (myheader != null && myheader.length > 0) {
                    // Headers are copied by name into a HashMap, so a header that appears several
                    // times keeps only its last value.
                    for (int i = 0; i < myheader.length; i++) {
                        Header eh = myheader[i];
                        //todo append multiple values?
                        String name = eh.getName();
                        String value = eh.getValue();
                        if (name != null && value != null)
                            resultMap.put(name, value);
                    }
                }
            }
            httpMethod.releaseConnection();
            httpMethod = null;
            return resultMap;
        } else {
            // Any other status fails with the status line. If ERRORHEADER names a header present
            // in the response, that header's value replaces the status line.
            String severr = httpMethod.getStatusLine().toString();

            // try to get a specific description using configurable custom header:
            if (getCustomParameters() != null) {
                String customheadername = (String) getCustomParameters().get(ERRORHEADER);
                if (customheadername != null) {
                    Header hdr = httpMethod.getResponseHeader(customheadername);
                    if (hdr != null) {
                        severr = hdr.getValue();
                    }
                }
            }

            // The connection is released before each return and throw, so it is not held after the
            // call.
            httpMethod.releaseConnection();
            throw new ClientException("server error", severr);
        }

    }

    /**
     * Runs only when the authentication setting is "auto", ignoring case. Each pass probes the
     * server URL. On a 407 or 401 it fills an AuthenticationModel and asks authenticate(model,
     * attempt) for credentials, which are stored and installed before the next probe.
     */
    public void authenticate() {
        if (getAuthentication() != null
                && getAuthentication().equalsIgnoreCase("auto")) {
            final int maxauthcount = 3;
            boolean authenticated = false;
            int authcount = 0;
            // The post-increment passes attempt numbers 1, 2 and 3, and allows at most three
            // probes. The loop ends earlier by return when a probe answers with any other status
            // or the credential request is cancelled.
            while (!authenticated && (authcount++ < maxauthcount)) {
                HttpMethod hm = null;
                String httpauthmethod = (String) super.getParameters(null).get(HTTPAUTHMETHOD);

                if (httpauthmethod != null
                        && httpauthmethod.equalsIgnoreCase("get")) {
                    hm = new GetMethod(getServerUrl().toExternalForm());
                } else {
                    hm = new HeadMethod(getServerUrl().toExternalForm());
                }

                try {
                    int status = getClient().executeMethod(hm);
                    AuthenticationModel model = new AuthenticationModel();

                    if (status == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
                        model.setHttp(true);
                        model.setProxy(true);
                        // The proxy server is shown as "host:port", e.g. "proxy:8080", or as the
                        // host alone when the port is not positive.
                        String httpserver = proxyhost;
                        if (proxyport > 0) {
                            httpserver += ":" + proxyport;
                        }
                        model.setServer(httpserver);
                        String proxyUsername = (String) super.getParameters(null).get(
                                HTTPPROXYUSERNAME);
                        // Without a configured proxy user, the login name from the user.name
                        // system property is offered.
                        if (proxyUsername == null) {
                            proxyUsername = System.getProperty("user.name");
                        }
                        model.setUsername(proxyUsername);
                        String proxyPassword = (String) super.getParameters(null).get(
                                HTTPPROXYPASSWORD);
                        if (proxyPassword != null) {
                            model.setPassword(proxyPassword.toCharArray());
                        }
                        // The challenge header decides NTLM; only then are the domain and host
                        // filled, with the local host name as fallback.
                        parseAuthenticateHeader(hm.getResponseHeader("Proxy-Authenticate"), model);
                        if (model.isNTLM()) {
                            model.setDomain((String) super.getParameters(null).get(
                                    HTTPPROXYNTLMDOMAIN));
                            String hostname = (String) super.getParameters(null).get(HTTPPROXYNTLMHOST);
                            if (hostname == null) {
                                hostname = this.getHostname();
                            }
                            model.setHost(hostname);
                        }

                        PasswordAuthentication upa = authenticate(model, authcount);
                        if (upa != null) {
                            char[] passwdch = upa.getPassword();
                            // Entered credentials are written back into the parameter map because
                            // setProxyAuthentication(null) reads them from there to install them
                            // on the client before the next probe.
                            super.getParameters(null).put(HTTPPROXYUSERNAME, upa.getUserName());

                            super.getParameters(null).put(HTTPPROXYPASSWORD, new String(passwdch));
                            if (model.isNTLM()) {
                                super.getParameters(null).put(HTTPPROXYNTLMDOMAIN, model.getDomain());
                                super.getParameters(null).put(HTTPPROXYNTLMHOST, model.getHost());
                            }
                            passwdch = null;
                            setProxyAuthentication(null);
                        } else {
                            // canceled
                            return;
                        }
                    } else if (status == HttpStatus.SC_UNAUTHORIZED) {
                        String svr = getServerUrl().getHost(); // TODO: to be linked with CONFIG properties update method
                        if (getServerUrl().getPort() > 0) {
                            svr += ":" + getServerUrl().getPort();
                        }
                        model.setServer(svr);
                        model.setUsername(getUsername());
                        if (getPassword() != null) {
                            model.setPassword(getPassword().toCharArray());
                        }
                        model.setHttp(true);
                        model.setProxy(false);
                        parseAuthenticateHeader(hm.getResponseHeader("WWW-Authenticate"), model);
                        if (model.isNTLM()) {
                            model.setDomain((String) super.getParameters(null).get(HTTPNTLMDOMAIN));
                            String hostname = (String) super.getParameters(null).get(HTTPNTLMHOST);
                            if (hostname == null) {
                                hostname = this.getHostname();
                            }
                            model.setHost(hostname);
                        }
                        PasswordAuthentication upa = authenticate(model, authcount);
                        if (upa != null) {
                            char[] passwdch = upa.getPassword();
                            // Credentials are stored both in the raw configuration properties and
                            // through the setters. setWWWAuthentication(null) reads them back
                            // through getUsername() and getPassword().
                            getRawConf().getProperties().setProperty("username", upa.getUserName());
                            getRawConf().getProperties().setProperty("password", new String(passwdch));
                            setUsername(upa.getUserName());
                            setPassword(new String(passwdch));


                            if (model.isNTLM()) {
                                super.getParameters(null).put(HTTPNTLMDOMAIN, model.getDomain());
                                super.getParameters(null).put(HTTPNTLMHOST, model.getHost());
                            }
                            passwdch = null;
                            setWWWAuthentication(null);
                        } else {
                            // canceled
                            return;
                        }
                    }else{
												return;
										}

                } catch (Exception e) {
                    log.error(e);
                } finally {
                    hm.releaseConnection();
                }
            }
        } // HTTP auto Auth


    }

    /**
     * Fills realm, scheme and the NTLM flag from a challenge header. Example: 'Basic
     * realm="files"' has "realm=" at index 6, so the scheme is "Basic" and the realm is the text
     * from index 13 up to the final character, "files". A header with no realm after index 0, such
     * as "NTLM", only sets NTLM when it contains "ntlm"; otherwise the model is left as it was.
     */
    protected void parseAuthenticateHeader(Header header, AuthenticationModel model) {
        // rfc2617
        if (header != null) {
            String hv = header.getValue();
            if (hv != null) {
                int pos = hv.indexOf("realm=");
                if (pos > 0) {
                    String realm = hv.substring(pos + 7, hv.length() - 1);
                    String scheme = hv.substring(0, pos).trim();
                    model.setRealm(realm);
                    model.setScheme(scheme);

                    if (scheme.toLowerCase().startsWith("ntlm")) {
                        model.setNTLM(true);
                    }

                } else {
                    pos = hv.toLowerCase().indexOf("ntlm");
                    if (pos >= 0) {
                        model.setNTLM(true);
                        model.setScheme("NTLM");
                    }
                }
            }
        }
    }

    // WWWAuth
    protected void setWWWAuthentication(HashMap parameters) {
        // Installs server credentials scoped to the server host on any port, realm and scheme.
        // Nothing happens unless both username and password are set. With a non-null argument the
        // NTLM values come from that map; otherwise they come from the controller parameters.
        boolean useNTLM = false;
        if (parameters == null) parameters = super.getParameters(null);
        String wwwusername = getUsername();
        String wwwpassword = getPassword();

        org.apache.commons.httpclient.Credentials defaultcreds = null;
        if (wwwusername != null && wwwpassword != null) {
            if (super.getParameters(null) != null) {
                String NTLMDomain = (String) parameters.get(HTTPNTLMDOMAIN);
                String NTLMHost = (String) parameters.get(HTTPNTLMHOST);

                if (NTLMDomain != null) {
                    useNTLM = true;
                    if (NTLMHost == null) {
                        NTLMHost = this.getHostname();
                    }

                    // A "DOM\name" style user keeps only the part after the last backslash, so
                    // "DOM\name" becomes "name". A backslash at index 0 is left in place.
                    if(wwwusername.lastIndexOf("\\") > 0) {
                        wwwusername = wwwusername.substring(wwwusername.lastIndexOf("\\") + 1);
                    }

                    log.info("Hostname for NTLM: " + NTLMHost);
                    defaultcreds = new NTCredentials(
                            wwwusername,
                            wwwpassword,
                            NTLMHost,
                            NTLMDomain);
                }
            }

            // usual credentials:
            if (!useNTLM) {
                // Plain username and password credentials are used whenever no NTLM domain was
                // found.
                defaultcreds = new org.apache.commons.httpclient.UsernamePasswordCredentials(
                        wwwusername, wwwpassword);
            }
            client.getState().setCredentials(
                    new AuthScope(
                            getServerUrl().getHost(),
                            AuthScope.ANY_PORT,
                            AuthScope.ANY_REALM,
                            AuthScope.ANY_SCHEME),
                    defaultcreds);
            log.info("HTTP credentials set");
        }
    }

    /**
     * When the map holds both a non-empty proxy host and port, that proxy replaces the detected
     * one on the client. Proxy credentials scoped to proxyhost on any port are installed only when
     * a proxy username and password are both present.
     */
    protected void setProxyAuthentication(HashMap parameters) {
        String proxyUsername = null;
        String proxyPassword = null;
        String proxyNtlmHost = null;
        String proxyNtlmDomain = null;

        boolean useNTLM = false;
        if (parameters == null) parameters = super.getParameters(null);
        if (parameters != null) {
            String s_proxyhost = (String) parameters.get(HTTPPROXYHOST);
            String s_proxyport = (String) parameters.get(HTTPPROXYPORT);

            boolean preemptiveAuth = getPreemptiveAuth();


            if (s_proxyhost != null && s_proxyhost.length() > 0 &&
                    s_proxyport != null && s_proxyport.length() > 0) {
                proxyhost = s_proxyhost;
                proxyport = -1;
                try {
                    proxyport = Integer.parseInt(s_proxyport);
                } catch (NumberFormatException e) {
                    log.debug("Cannot load proxy port", e);
                }

                log.info("HTTP proxy enabled: " + proxyhost + ":" + proxyport);

                client.getHostConfiguration().setProxy(proxyhost, proxyport);
            }


            proxyUsername = (String) parameters
                    .get(HTTPPROXYUSERNAME);
            proxyPassword = (String) parameters
                    .get(HTTPPROXYPASSWORD);
            proxyNtlmHost = (String) parameters
                    .get(HTTPPROXYNTLMHOST);
            proxyNtlmDomain = (String) parameters
                    .get(HTTPPROXYNTLMDOMAIN);


            if (proxyUsername != null && proxyPassword != null) {
                // The preemptive setting follows getPreemptiveAuth() and is set on the client
                // parameters, so it applies to the whole client.
                if (preemptiveAuth) {
                    client.getParams().setAuthenticationPreemptive(true);
                    log.info("Preemptive Proxy Auth Set to TRUE");
                } else {
                    client.getParams().setAuthenticationPreemptive(false);
                    log.info("Preemptive Proxy Auth Set to FALSE");
                }

                org.apache.commons.httpclient.Credentials defaultcreds = null;

                // Windows Integrated Authentication... (NTLM)
                String NTLMDomain = (String) super.getParameters(null).get(
                        HTTPNTLMDOMAIN);

                if (NTLMDomain != null) {
                    // Domain set for specific proxy authentication

                    useNTLM = true;
                    defaultcreds = new NTCredentials(
                            proxyUsername,
                            proxyPassword,
                            proxyhost,
                            NTLMDomain);

                    log.info("HTTP NTLM proxy credentials set");
                } else if (proxyNtlmDomain != null) {
                    useNTLM = true;
                    if (proxyNtlmHost == null) {
                        proxyNtlmHost = this.getHostname();
                    }
                    log.info("Hostname for NTLM: " + proxyNtlmHost);

                    defaultcreds = new NTCredentials(
                            proxyUsername,
                            proxyPassword,
                            proxyNtlmHost,
                            proxyNtlmDomain);
                }

                // usual credentials:
                if (!useNTLM) {
                    defaultcreds = new org.apache.commons.httpclient.UsernamePasswordCredentials(
                            proxyUsername, proxyPassword);
                }
                client.getState().setProxyCredentials(
                        new AuthScope(
                                proxyhost,
                                AuthScope.ANY_PORT,
                                AuthScope.ANY_REALM,
                                AuthScope.ANY_SCHEME),
                        defaultcreds);
                log.info("HTTP proxy credentials set");
            }
        }
    }

    public HashMap getCustomParameters() {
        // Returns the live map held by this instance, which headInfo() also reads for ERRORHEADER.
        return customparameters;
    }

    public CustomFileNameMap getCustomFilenameMap() {
        return filenamemap;
    }

    /**
     * Using the current HttpClient instance.
     *
     * @return the client instance
     * @todo Check other uses, to use affected method instead
     */
    public HttpClient getClient() {
        // Null until init() has run.
        return client;
    }

    /**
     * Left to subclasses. The client they reach through getClient() is configured only after
     * init() has run.
     */
    public abstract void begin();

    public abstract void cancel();

    public abstract Object execute() throws ClientException;

}
