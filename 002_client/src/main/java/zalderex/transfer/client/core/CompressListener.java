package zalderex.transfer.client.core;

/**
 * Receives the events of the on-the-fly compression of a file or folder.
 */
public interface CompressListener {
	void compressStarted(Object compressId, long size);

	void dataCompressed(long increase);

	void compressCompleted(Object compressId, long compressedSize);

	void compressCancelled();

	void compressFailed(ClientException error);
}
