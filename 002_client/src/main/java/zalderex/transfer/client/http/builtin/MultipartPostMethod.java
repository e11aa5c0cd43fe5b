package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * POST whose body is the added Parts in multipart/form-data form.
 */
public class MultipartPostMethod extends PostMethod {
  public static final String MULTIPART_FORM_CONTENT_TYPE = "multipart/form-data";

  private List parts = null;

  public MultipartPostMethod(final String uri) {
    super(uri);
    parts = new ArrayList();
  }

  public void addPart(final Part part) {
    parts.add(part);
  }

  /**
   * 
   * @return an Array of the {@link Part}s currently in this
   *         <tt>MultipartPostMethod</tt>
   */
  public Part[] getParts() {
    return (Part[]) parts.toArray(new Part[parts.size()]);
  }

  /**
   * Sets the multipart Content-Type header, including the boundary when
   * one is defined.
   */
  private void addRequestHeaders() throws IOException {
    // With no parts, no Content-Type header is set.
    if (!parts.isEmpty()) {
      final StringBuffer contentType = new StringBuffer(MULTIPART_FORM_CONTENT_TYPE);
      // The boundary is static on Part, so every multipart request shares it.
      if (Part.getBoundary() != null) {
        contentType.append("; boundary=");
        contentType.append(Part.getBoundary());
      }
      setRequestHeader(CONTENTTYPE, contentType.toString());
    }
  }

  private void writeRequestBody() throws IOException {
    final OutputStream outputStream = getConnection().getOutputStream();
    Part.sendParts(outputStream, getParts());
    outputStream.flush();
    outputStream.close();
  }

  private long getRequestContentLength() throws IOException {
    return Part.getLengthOfParts(getParts());
  }

  /**
   * Sends the parts and returns the response status code.
   * 
   * @return an integer value corresponding to the HTTP status code from
   *         executing the HTTP method
   * 
   * @throws IOException
   *           If an IO (transport) error occurs
   * 
   */
  @Override
  public int execute() throws IOException {
    addRequestHeaders();
    final long contentLength = getRequestContentLength();
    // Streaming modes must be set before writeRequestBody calls getOutputStream; the connection
    // rejects them once connected. A zero total length skips both the header and streaming.
    if (contentLength > 0) {
      setRequestHeader(CONTENTLENGTH, String.valueOf(contentLength));
      if (isStreamingMode()) {
        if (isChunkedStreaming()) {
          getConnection().setChunkedStreamingMode(BUFFERSIZE);
        } else {
          getConnection().setFixedLengthStreamingMode(
              contentLength);
        }
      }
    }
    writeRequestBody();
    return getConnection().getResponseCode();
  }

  @Override
  public void releaseConnection() {
    // Only the parts are cleared; the connection is left as is.
    parts.clear();
  }
}
