package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.InputStream;

/**
 * Source of a file part's bytes. The length is reported apart from the data, so it has to match
 * what createInputStream yields.
 */
public interface PartSource {
  /**
   * Gets the number of bytes contained in this source.
   * 
   * @return a value >= 0
   */
  long getLength();

  /**
   * Gets the name of the file this source represents.
   * 
   * @return the fileName used for posting a MultiPart file part
   */
  String getFileName();

  /**
   * Gets a new InputStream for reading this source. This method can be
   * called more than once and should therefore return a new stream every
   * time.
   * 
   * @return a new InputStream
   * 
   * @throws IOException
   *           if an I/O problem occurs
   */
  InputStream createInputStream() throws IOException;
}
