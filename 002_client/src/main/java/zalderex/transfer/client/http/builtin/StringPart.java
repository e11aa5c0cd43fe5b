/*
 * Builds a text/plain multipart form field whose value is encoded to bytes once, at construction;
 * sendData writes those bytes and lengthOfData reports their count, so the length declared for the
 * part always matches what is written.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A text/plain form field; the value is sent in the part's charset (ISO-8859-1 when none).
 */
public class StringPart extends Part {
  public static final String DEFAULT_CONTENT_TYPE = "text/plain";

  public static final String DEFAULT_TRANSFER_ENCODING = "8bit";

  private final byte[] content;

  public StringPart(final String name, final String value, final String charset) {
    // A null charset falls back to HttpUtil.DEFAULT_CONTENT_CHARSET before the super call, so
    // getCharSet() on the next step reads the same charset the part declares.
    super(name, DEFAULT_CONTENT_TYPE,
        charset == null ? HttpUtil.DEFAULT_CONTENT_CHARSET : charset,
        DEFAULT_TRANSFER_ENCODING);
    // The length is in encoded bytes, not characters: with UTF-8, "é" counts as 2.
    content = HttpUtil.getContentBytes(value, getCharSet());
  }

  @Override
  protected void sendData(final OutputStream out) throws IOException {
    out.write(content);
  }

  @Override
  protected long lengthOfData() throws IOException {
    return content.length;
  }
}
