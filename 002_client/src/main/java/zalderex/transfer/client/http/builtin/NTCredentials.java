/*
 * Adds a host and a domain to the user name and password held by Credentials; both are stored as
 * given, null included.
 */
package zalderex.transfer.client.http.builtin;

public class NTCredentials extends Credentials {
  private String host = null;

  private String domain = null;

  public NTCredentials(final String userName, final String password,
      final String host, final String domain) {
    super(userName, password);
    this.host = host;
    this.domain = domain;
  }

  public String getHost() {
    return host;
  }

  public String getDomain() {
    return domain;
  }
}
