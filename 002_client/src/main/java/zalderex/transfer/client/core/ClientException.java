package zalderex.transfer.client.core;

/**
 * Failure of a transfer or of its requirements. The message is a fixed key (such as "server
 * error" or "max size exceeded") that Conf.getErrorMessage matches; the extended message carries
 * the detail, such as the server's answer or the file concerned.
 */
public class ClientException extends Exception {
	private String extMessage = null;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, String extMessage) {
		super(message);
		this.extMessage = extMessage;
	}

	/**
	 * A cause without a message gives its toString, so the message is never null.
	 */
	public ClientException(Exception cause) {
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
	}

	public String getExtMessage() {
		return extMessage;
	}
}
