package zalderex.transfer.client.core;

import java.util.Properties;

/**
 * A filter run on the sources before they are sent (preprocessingfilter, filter and the
 * additional filter ids). It gets the filterparamN/filtervalueN pairs of its prefix.
 */
public interface TransferFilter {
	/**
	 * @return the object to send instead of the input (a File, or a List of paths for the
	 *         preprocessing filter), or null to send the input unchanged
	 */
	Object execute(Object input, Properties parameters) throws ClientException;

	/**
	 * Removes what the last execute made.
	 */
	void clean();
}
