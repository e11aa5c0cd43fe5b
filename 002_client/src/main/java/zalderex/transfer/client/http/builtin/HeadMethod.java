/*
 * Builtin-connection HEAD request: the constructor switches the inherited connection to HEAD, and
 * execute returns its response code.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.net.ProtocolException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements the HEAD method when using a builtin HTTP-connection
 */
public class HeadMethod extends Method {

    private static final Log log = LogFactory.getLog(HeadMethod.class);

    
	public HeadMethod(String uri) {
		super(uri);

        try {
			getConnection().setRequestMethod("HEAD");
		} catch (ProtocolException e) {
	        log.error(e);
		}
	}
	
	/**
	 * Left empty, so headInfo's release call does nothing for HEAD.
	 */
	@Override
	public void releaseConnection() {

	}

	@Override
	public int execute() throws IOException {

		return getConnection().getResponseCode();

	}

}
