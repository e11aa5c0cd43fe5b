/*
 * Stand-in (compile only) for the browser Java plug-in's ProxyInfo, which the host browser
 * provides at run time. Only the members HTTPTransfer calls.
 */
package com.sun.java.browser.net;

public interface ProxyInfo {
	String getHost();

	int getPort();
}
