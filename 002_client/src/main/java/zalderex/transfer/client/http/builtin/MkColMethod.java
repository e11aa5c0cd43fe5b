/*
 * Sends a WebDAV MKCOL request. The constructor widens the allowed method list before selecting
 * MKCOL, and execute() sends no body and only reads the status code.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MkColMethod extends Method {
  private static final Log log = LogFactory.getLog(MkColMethod.class);

  public MkColMethod(final String uri) {
    super(uri);
    try {
      // Without this step, setRequestMethod rejects "MKCOL" with a ProtocolException.
      forceHTTPMethods(getConnection());
      getConnection().setRequestMethod("MKCOL");
      log.debug("Connection: " + getConnection() + " Method: "
          + getConnection().getRequestMethod());
    } catch (ProtocolException e) {
      log.error(e);
    }

  }

  @Override
  public int execute() throws IOException {
    return getConnection().getResponseCode();
  }

  @Override
  public void releaseConnection() {
    // do nothing
  }
}
