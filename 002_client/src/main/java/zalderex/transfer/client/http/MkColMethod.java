package zalderex.transfer.client.http;

import org.apache.commons.httpclient.HttpMethodBase;

/**
 * WebDAV MKCOL: creates the collection (folder) named by the URL.
 */
public class MkColMethod extends HttpMethodBase {
	public MkColMethod(String url) {
		super(url);
	}

	public String getName() {
		return "MKCOL";
	}
}
