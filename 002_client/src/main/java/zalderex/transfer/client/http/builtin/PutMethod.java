/*
 * Sends a PUT request whose body is copied from an input stream set by the caller. execute() first
 * picks the streaming mode from the flags in Method and the length given through setBodyLength,
 * then copies the stream to the connection and reads the status. Bodies over Integer.MAX_VALUE
 * bytes are handled specially: the length is also sent as X-Content-Length. Set error messages on
 * close and on reading the status are tolerated for them, the second one being reported as 201
 * Created. releaseConnection() drops the stream and resets the length to -1.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PutMethod extends Method {
  private static final Log log = LogFactory.getLog(PutMethod.class);

  public final static int BUFFERSIZE = 4096;

  private InputStream stream = null;

  /**
   * -1 means the length is unknown; then fixed-length streaming is never set.
   */
  private long length = -1;

  public PutMethod(final String uri) {
    super(uri);
    try {
      getConnection().setRequestMethod("PUT");
    } catch (ProtocolException e) {
      log.error(e);
    }
  }

  public void setRequestBody(InputStream inputStream) {
    stream = inputStream;
  }

  public void setBodyLength(long length) {
    this.length = length;
  }

  private void writeRequestBody() throws IOException {
    boolean error = false;
    // With no stream set, nothing is written as a body.
    if (stream != null) {
      final OutputStream outputStream = getConnection().getOutputStream();
      try {
        byte[] buff = new byte[BUFFERSIZE];
        int ret = 0;
        // Copies until the end of the stream; the inner finally block closes the source stream
        // whether copying worked or not.
        while ((ret = stream.read(buff)) >= 0) {
          outputStream.write(buff, 0, ret);
        }
        outputStream.flush();
      } catch (IOException e) {
        error = true;
        throw e;
      } finally {
        try {
          if (outputStream != null) {
            outputStream.close();
          }
        } catch (IOException e) {
          // over 2 GB, an "insufficient data written" error on close is
          // not rethrown
          if (length > Integer.MAX_VALUE && !error) {
            if (!"insufficient data written".equals(e.getMessage())) {
              throw e;
            }
          } else {
            throw e;
          }
        } finally {
          if (stream != null) {
            try {
              stream.close();
            } catch (Exception e) {
            }
          }
        }
      }
    }
  }

  @Override
  public int execute() throws IOException {
    if (isStreamingMode()) {
      if (isChunkedStreaming()) {
        getConnection().setChunkedStreamingMode(BUFFERSIZE);
      } else {
        // A length of 0 or -1 skips fixed-length mode, leaving the connection's default handling.
        if (length > 0) {
          // Lengths within int range use the int overload; larger ones need the long overload.
          if (length <= Integer.MAX_VALUE) {
            getConnection().setFixedLengthStreamingMode((int) length);
          } else {
            getConnection().setFixedLengthStreamingMode(
                length);
            getConnection().setRequestProperty(
                "X-Content-Length", String.valueOf(length));
          }
        }
      }
    }
    writeRequestBody();
    int result = 0;
    try {
      result = getConnection().getResponseCode();
    } catch (IOException e) {
      if (length > Integer.MAX_VALUE) {
        if (!"Incomplete output stream".equals(e.getMessage())) {
          throw e;
        } else {
          // Only for bodies over Integer.MAX_VALUE bytes: this exact message is taken as success
          // and reported as 201.
          result = HttpURLConnection.HTTP_CREATED;
        }
      } else {
        throw e;
      }
    }
    return result;
  }

  @Override
  public void releaseConnection() {
    stream = null;
    length = -1;
  }

  @Override
  public String getStatusLine() {
    String result = null;
    try {
      if (connection != null) {
        result = connection.getHeaderField(0);
        if (result == null) {
          result =
              "HTTP/" + "1.1 " + connection.getResponseCode() + " "
                  + connection.getResponseMessage();
        }
      }
    } catch (IOException e) {
      if (length <= Integer.MAX_VALUE) {
        log.error(e);
      }
      if (e.getMessage() != "Incomplete output stream") {
        log.error(e);
      }
      // After an I/O error the status line is an empty string instead of null.
      if (result == null) {
        result = "";
      }
    }
    return result;
  }
}
