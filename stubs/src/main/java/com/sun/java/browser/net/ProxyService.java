/*
 * Stand-in (compile only) for the browser Java plug-in's ProxyService, which the host browser
 * provides at run time. Outside a browser there is no proxy service, so it always refuses.
 */
package com.sun.java.browser.net;

import java.io.IOException;
import java.net.URL;

public class ProxyService {
	public static ProxyInfo[] getProxyInfo(URL url) throws IOException {
		throw new IOException("No browser proxy service");
	}
}
