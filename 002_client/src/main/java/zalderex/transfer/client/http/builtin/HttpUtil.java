package zalderex.transfer.client.http.builtin;

import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.net.URLEncoder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers for turning HTTP element text and request content into bytes, and for form URL
 * encoding.
 */
public class HttpUtil {
  private static final Log log = LogFactory.getLog(HttpUtil.class);

  public static final String HTTP_ELEMENT_CHARSET = "US-ASCII";

  public static final String DEFAULT_CONTENT_CHARSET = "ISO-8859-1";

  public static Proxy proxy = null;

  public static byte[] getAsciiBytes(final String data) {
    if (data == null) {
      throw new IllegalArgumentException("Parameter may not be null");
    }

    try {
      return data.getBytes(HTTP_ELEMENT_CHARSET);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("ASCII support required");
    }
  }

  public static byte[] getContentBytes(final String data,
      final String charset) {
    if (data == null) {
      throw new IllegalArgumentException("Parameter may not be null");
    }
    String internalCharset = charset;
    // A null or empty charset means ISO-8859-1.
    if ((charset == null) || (charset.equals(""))) {
      internalCharset = DEFAULT_CONTENT_CHARSET;
    }
    try {
      return data.getBytes(internalCharset);
    } catch (UnsupportedEncodingException e) {
      // An unknown charset falls back to ISO-8859-1 and then to the platform default, so this
      // never fails for encoding reasons.
      try {
        return data.getBytes(DEFAULT_CONTENT_CHARSET);
      } catch (UnsupportedEncodingException e2) {
        return data.getBytes();
      }
    }
  }

  /**
   * A null or empty encoding means ISO-8859-1, as in getContentBytes. Returns null when the
   * encoding is unsupported; the error is only logged. A literal '+' is
   * already "%2B" before the replace, so only spaces change: "a b+c" gives "a%20b%2Bc".
   */
  public static String formURLEncode(final String in, final String encoding) {
    String result = null;
    try {
      // URLEncoder encodes spaces as '+', replace them with %20
      result =
          URLEncoder.encode(in, encoding == null || encoding.equals("") ? DEFAULT_CONTENT_CHARSET : encoding).replaceAll("[+]", "%20");
    } catch (UnsupportedEncodingException e) {
      log.error(e);
    }
    return result;
  }
}
