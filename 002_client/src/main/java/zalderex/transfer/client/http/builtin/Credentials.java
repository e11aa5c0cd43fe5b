/*
 * Holds a user name and password for Basic authentication; both are set only by the constructor
 * and only read afterwards, and either may be null.
 */
package zalderex.transfer.client.http.builtin;

/**
 * User name and password for Basic authentication.
 */
public class Credentials {
  private String username = null;

  private String password = null;

  public Credentials(final String username, final String password) {
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
