package zalderex.transfer.client.http.builtin;

/**
 * A cookie handed to java.net.CookieHandler as a Set-Cookie header value.
 */
public class Cookie extends org.apache.commons.httpclient.Cookie {
  public Cookie() {
    super();
  }

  /**
   * Set-Cookie form: name=value, plus "; Path=..." when a path is set. The domain is left out so
   * the handler takes the request's host (a domain without a dot, e.g. localhost, would be
   * refused).
   */
  @Override
  public String toString() {
    return getName() + "=" + getValue()
        + (getPath() != null ? "; Path=" + getPath() : "");
  }
}
