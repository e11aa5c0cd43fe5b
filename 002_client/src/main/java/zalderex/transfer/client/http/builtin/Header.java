package zalderex.transfer.client.http.builtin;

/**
 * A response header; the name is null for the status line.
 */
public class Header extends org.apache.commons.httpclient.Header {
  public Header(final String name, final String value) {
    super(name, value);
  }
}
