/*
 * Wraps one HttpURLConnection per request. The constructor opens the connection, using the shared
 * HttpUtil.proxy when it is set; subclasses set the request method and implement execute() to
 * write a body and read the status code. The getters then read status, headers and body from that
 * same connection. Headers set through setRequestHeader are also kept in a map, so reuse() can
 * open a fresh connection to the same URL and restore the method, headers and read timeout. Errors
 * in the constructor, the status getters and getResponseBody are only logged, giving null, -1 or
 * partial results instead of exceptions.
 */
package zalderex.transfer.client.http.builtin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Method {
  private static final Log log = LogFactory.getLog(Method.class);

  public final static String CRLF = "\r\n";

  public final static String CONTENTTYPE = "Content-Type";

  public final static String CONTENTLENGTH = "Content-Length";

  public final static int BUFFERSIZE = 4096;

  /**
   * This is null when neither URL could be built or opened, or when the scheme does not give an
   * HttpURLConnection; reuse() replaces it.
   */
  protected HttpURLConnection connection = null;

  /**
   * This is only stored here; PostMethod reads it to pick the charset for form values and the
   * body.
   */
  private String encoding = HttpUtil.DEFAULT_CONTENT_CHARSET;

  /**
   * Subclasses read these two flags in execute(): streaming mode sends the body as it is written,
   * and the chunked flag picks chunked transfer over a fixed length.
   */
  private boolean streamingMode = false;

  private boolean chunkedStreaming = false;

  /**
   * Holds every header set through setRequestHeader, so that reuse() can replay them; headers set
   * directly on the connection are not in it.
   */
  private Map requestProperties = new HashMap();

  public Method(final String uri) {
    try {
      connection = createHTTPConnection(new URL(uri));
    } catch (MalformedURLException e1) {
      // relative URI: retry with the configured host prefix
      String hostConfiguration = Client.getHostConfiguration();
      if ((hostConfiguration != null) && (hostConfiguration.length() > 0)) {
        try {
          connection = createHTTPConnection(new URL(hostConfiguration
              + uri));
        } catch (MalformedURLException e) {
          log.error(e);
        } catch (IOException e) {
          log.error(e);
        }
      } else {
        // Without a host configuration, the first malformed-URL error is logged and connection
        // stays null.
        log.error(e1);
      }
    } catch (IOException e) {
      log.error(e);
    }
  }

  /**
   * Extends the list of request methods accepted by HttpURLConnection
   * (e.g. MKCOL, MOVE, COPY) through reflection.
   */
  protected void forceHTTPMethods(final HttpURLConnection connection) {
    try {
      // This array replaces the JDK's list instead of adding to it, so it repeats the standard
      // methods next to the WebDAV ones.
      String[] methods =
      { "GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE",
          "MKCOL", "MOVE", "COPY" };
      Field field = HttpURLConnection.class.getDeclaredField("methods");
      // The static methods array is final and Field's modifiers are hidden since Java 12, so it is
      // replaced through Unsafe. The wider list then applies to every HttpURLConnection in the
      // JVM, not just this one. Failures are only logged.
      Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
      unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), methods);
    } catch (Exception e) {
      log.error(e);
    }
  }

  public HttpURLConnection getConnection() {
    return connection;
  }

  public String getStatusLine() {
    String result = null;
    try {
      if (connection != null) {
        // Header field 0 holds the raw status line, such as "HTTP/1.1 201 Created"; when it is
        // missing, a line is rebuilt from the code and message, always labelled HTTP/1.1.
        result = connection.getHeaderField(0);
        if (result == null) {
          result =
              "HTTP/" + "1.1 " + connection.getResponseCode() + " "
                  + connection.getResponseMessage();
        }
      }
    } catch (IOException e) {
      log.error(e);
    }
    return result;
  }

  public int getStatusCode() {
    // -1 stands for no connection or an I/O error while reading the status.
    int result = -1;
    try {
      if (connection != null) {
        result = connection.getResponseCode();
      }
    } catch (IOException e) {
      log.error(e);
    }
    return result;
  }

  public abstract int execute() throws IOException;

  public InputStream getResponseBodyAsStream() throws IOException {
    return connection.getInputStream();
  }

  public byte[] getResponseBody() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buff = new byte[BUFFERSIZE];
    InputStream input = null;
    try {
      input = getResponseBodyAsStream();
      int ret = 0;
      // Reads to the end of the stream in 4096-byte chunks; after an I/O error the bytes read so
      // far are returned and the error is only logged.
      while ((ret = input.read(buff)) >= 0) {
        bos.write(buff, 0, ret);
      }
      bos.flush();
      bos.close();
    } catch (IOException e) {
      log.error(e);
    } finally {
      try {
        if (input != null) {
          input.close();
        }
      } catch (IOException e) {
      }
    }
    return bos.toByteArray();
  }

  public Header getResponseHeader(final String name) {
    Header result = null;
    String value = connection.getHeaderField(name);
    if (value != null) {
      result = new Header(name, value);
    }
    return result;
  }

  public Header[] getResponseHeaders() {
    Map map = connection.getHeaderFields();
    // The array is sized to the header map, and each name keeps only the first value in its list.
    Header[] headers = new Header[map.size()];
    int index = 0;
    for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
      String key = (String) iterator.next();
      List values = (List) map.get(key);
      headers[index++] = new Header(key, (String) values.get(0));
    }
    return headers;
  }

  protected HttpURLConnection createHTTPConnection(final URL url) throws IOException {
    HttpURLConnection result = null;
    URLConnection connection = null;
    if(HttpUtil.proxy != null) {
      connection = url.openConnection(HttpUtil.proxy);
    } else {
      connection = url.openConnection();
    }
    // A URL whose connection is not an HttpURLConnection gives null here.
    if (connection instanceof HttpURLConnection) {
      result = (HttpURLConnection) connection;
      result.setDoInput(true);
      // Output is enabled for every request, so any subclass can write a body.
      result.setDoOutput(true);
      result.setUseCaches(false);
      result.setDefaultUseCaches(false);
      result.setAllowUserInteraction(true);
    }
    return result;
  }

  public void setRequestHeader(final String headerName,
      final String headerValue) {
    requestProperties.put(headerName, headerValue);
    connection.setRequestProperty(headerName, headerValue);
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(final String encoding) {
    this.encoding = encoding;
  }

  public void setTimeOut(final int timeout) {
    // Sets only the read timeout; reuse() carries it over to the new connection.
    connection.setReadTimeout(timeout);
  }

  public boolean isStreamingMode() {
    return streamingMode;
  }

  public void setStreamingMode(final boolean streamingMode) {
    this.streamingMode = streamingMode;
  }

  public boolean isChunkedStreaming() {
    return chunkedStreaming;
  }

  public void setChunkedStreaming(final boolean chunkedStreaming) {
    this.chunkedStreaming = chunkedStreaming;
  }

  public abstract void releaseConnection();

  /**
   * Opens a new connection to the same URL, restoring the request method,
   * the request headers and the read timeout.
   */
  protected void reuse() {
    if (connection != null) {
      log.debug("Reuse connection");
      Map headers = requestProperties;
      // Timeout, URL and method are read from the old connection before it is replaced; the header
      // map is the same object, not a copy.
      int timeout = connection.getReadTimeout();
      URL url = connection.getURL();
      String method = connection.getRequestMethod();
      try {
        connection = createHTTPConnection(url);
        connection.setRequestMethod(method);
        // Only entries whose key and value are both Strings are replayed.
        for (Object key : headers.keySet()) {
          if ((key != null) && (key instanceof String)) {
            Object value = headers.get(key);
            if ((value != null) && (value instanceof String)) {
              log.debug("Reuse: " + key + " = " + value);
              connection.setRequestProperty((String) key, (String) value);
            }
          }
        }
        connection.setReadTimeout(timeout);
      } catch (IOException e) {
        log.error(e);
      }
    }
  }
}
