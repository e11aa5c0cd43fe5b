/*
 * Lazily made singleton; getTransferController loads a class by name and calls its public
 * no-argument constructor.
 */
package zalderex.transfer.client.core;

/**
 * Makes transfer controllers from their class names.
 */
public class TransferFactory {
	private static TransferFactory instance = null;

	public static synchronized TransferFactory getInstance() {
		if (instance == null) {
			instance = new TransferFactory();
		}
		return instance;
	}

	public TransferController getTransferController(String className) {
		try {
			// A missing class, a failing constructor or a class that is not a TransferController
			// all become an IllegalArgumentException.
			return (TransferController) Class.forName(className).getConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create transfer controller " + className, e);
		}
	}
}
