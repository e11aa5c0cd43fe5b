package zalderex.transfer.client.core;

import java.io.File;

/**
 * Receives the events of the split of a file into chunks.
 */
public interface SplitListener {
	void splitTriggered(File file, long length, long chunkSize, long chunks, String chunkBase);

	void splitStarted(int chunk, long size);

	void dataSplit(long increase);

	void splitCompleted(int chunk);
}
