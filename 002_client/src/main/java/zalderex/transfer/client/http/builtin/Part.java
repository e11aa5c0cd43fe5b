package zalderex.transfer.client.http.builtin;

import org.apache.commons.httpclient.methods.multipart.PartBase;

/**
 * A part of a multipart/form-data body; the boundary, headers and sendParts/getLengthOfParts are
 * commons-httpclient's.
 */
public abstract class Part extends PartBase {
  public Part(final String name, final String contentType,
      final String charSet, final String transferEncoding) {
    super(name, contentType, charSet, transferEncoding);
  }
}
