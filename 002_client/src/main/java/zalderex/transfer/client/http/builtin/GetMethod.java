package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a GET request on top of Method.
 * 
 */
public class GetMethod extends Method {
	private static final Log log = LogFactory.getLog(GetMethod.class);

	/**
	 * content-length
	 */
	private long bodyLength = -1;

	/**
	 * Constructor
	 * 
	 * @param uri
	 *            uri
	 */
	public GetMethod(String uri) {
		super(uri);

		try {
			// A ProtocolException is only logged, and the connection keeps its current request
			// method.
			getConnection().setRequestMethod("GET");
		} catch (ProtocolException e) {
			log.error(e);
		}
	}

	/**
	 * set content-length
	 * 
	 * @param length
	 *            content-length
	 */
	public void setBodyLength(long length) {
		this.bodyLength = length;
	}

	/**
	 * Execute method
	 */
	public int execute() throws IOException {

		// Streaming mode has to be set before the connection is opened, so it is done here ahead
		// of getResponseCode.
		if (isStreamingMode()) {
			if (this.isChunkedStreaming()) {
				// Chunks are 4096 bytes each.
				getConnection().setChunkedStreamingMode(BUFFERSIZE);
			} else if (bodyLength > 0) {
				// Fixed-length mode is used only for a positive length.
				getConnection().setFixedLengthStreamingMode(bodyLength);
			}
		}

		// send the request and read the status code
		return getConnection().getResponseCode();
	}

	/**
	 * nothing to release
	 */
	public void releaseConnection() {
	}
}
