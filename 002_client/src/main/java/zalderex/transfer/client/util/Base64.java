package zalderex.transfer.client.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base64 of UTF-8 text over the JDK's codec.
 */
public class Base64 {
	private static final Log log = LogFactory.getLog(Base64.class);

	/**
	 * The output is one line ending with CRLF, which callers strip.
	 */
	public String encodeBase64(String text) {
		return java.util.Base64.getEncoder().encodeToString(
				text.getBytes(StandardCharsets.UTF_8)) + "\r\n";
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped; malformed input gives
	 * null.
	 */
	public String decode(String text) {
		try {
			return new String(java.util.Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			log.error(e);
			return null;
		}
	}
}
