/*
 * Mutable bean holding the data of one authentication prompt. Every field starts false or null and
 * has a plain getter and setter with no checks, so callers decide which fields a given scheme
 * fills in.
 */
package zalderex.transfer.client.mdesign;

/**
 * What an authentication prompt needs: the server and realm asking, the scheme, and the
 * credentials (NTLM adds domain and host). http/proxy tell a server from a proxy challenge.
 */
public class AuthenticationModel {
	/**
	 * http and proxy are separate flags; nothing here stops both, or neither, from being set.
	 */
	private boolean http = false;
	private boolean proxy = false;
	private String server = null;
	private String username = null;
	/**
	 * A char array rather than a String; the setter stores the caller's array itself, so a change
	 * to it made by either side shows through.
	 */
	private char[] password = null;
	/**
	 * Domain and host are the NTLM extras; the model does not tie them to the NTLM flag, so they
	 * may be set whatever that flag says.
	 */
	private String domain = null;
	private String host = null;
	private boolean NTLM = false;
	private String realm = null;
	private String scheme = null;

	public boolean isHttp() {
		return http;
	}

	public void setHttp(boolean http) {
		this.http = http;
	}

	public boolean isProxy() {
		return proxy;
	}

	public void setProxy(boolean proxy) {
		this.proxy = proxy;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public boolean isNTLM() {
		return NTLM;
	}

	public void setNTLM(boolean NTLM) {
		this.NTLM = NTLM;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
}
