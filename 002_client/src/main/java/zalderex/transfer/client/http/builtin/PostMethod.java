/*
 * Sends form parameters as an application/x-www-form-urlencoded POST. Parameters collect in a map,
 * and execute() sets the content type and builds the whole body in memory. It then sets
 * Content-Length from the body's byte size, optionally switches the connection to streaming,
 * writes the body and returns the status code. With no parameters, neither a body nor a content
 * type is sent. releaseConnection() only empties the map.
 */
package zalderex.transfer.client.http.builtin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ProtocolException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostMethod extends Method {
  private static final Log log = LogFactory.getLog(PostMethod.class);

  public final static String FORMURLENCODED =
      "application/x-www-form-urlencoded";

  /**
   * Keyed by name, so adding the same name again replaces the earlier value; HashMap fixes no
   * order for the pairs in the body.
   */
  private Map parameters = null;

  public PostMethod(final String uri) {
    super(uri);
    parameters = new HashMap();
    try {
      getConnection().setRequestMethod("POST");
    } catch (ProtocolException e) {
      log.error(e);
    }
  }

  public void addParameter(final String key, final String value) {
    parameters.put(key, value);
  }

  private void addRequestHeaders() throws IOException {
    if (!parameters.isEmpty()) {
      setRequestHeader(CONTENTTYPE, FORMURLENCODED);
    }
  }

  private void writeRequestBody(final ByteArrayOutputStream bos)
      throws IOException {
    if (!parameters.isEmpty()) {
      OutputStream os = getConnection().getOutputStream();
      bos.writeTo(os);
      os.flush();
      os.close();
    }
  }

  private ByteArrayOutputStream generateRequestBody() throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    PrintWriter pw = null;
    // When the encoding is null, the writer uses the platform's default charset.
    if (getEncoding() == null) {
      pw = new PrintWriter(bos, true);
    } else {
      pw =
          new PrintWriter(new OutputStreamWriter(bos, getEncoding()),
              true);
    }
    // Names are written as they are, and only values go through formURLEncode. Example: {a="x y",
    // b="1"} gives "a=x%20y&b=1", or the reverse order.
    String delimiter = "";
    final StringBuffer query = new StringBuffer();
    for (Iterator iterator = parameters.keySet().iterator(); iterator.hasNext();) {
      final String name = (String) iterator.next();
      final String value = (String) parameters.get(name);
      query.append(delimiter).append(name).append("=").append(
          HttpUtil.formURLEncode(value, getEncoding()));
      delimiter = "&";
    }
    pw.print(query.toString());
    pw.flush();
    return bos;
  }

  @Override
  public int execute() throws IOException {
    addRequestHeaders();
    if (!parameters.isEmpty()) {
      final ByteArrayOutputStream bos = generateRequestBody();
      // The length is the byte count of the encoded body, known before the streaming mode is
      // chosen, because fixed-length mode needs it in advance.
      final String contentLength = String.valueOf(bos.size());
      // This is set directly on the connection, so reuse() does not replay it.
      getConnection().setRequestProperty(CONTENTLENGTH, contentLength);
      if (isStreamingMode()) {
        if (isChunkedStreaming()) {
          getConnection().setChunkedStreamingMode(BUFFERSIZE);
        } else {
          getConnection().setFixedLengthStreamingMode(bos.size());
        }
      }
      writeRequestBody(bos);
    }
    return getConnection().getResponseCode();
  }

  @Override
  public void releaseConnection() {
    parameters.clear();
  }
}
