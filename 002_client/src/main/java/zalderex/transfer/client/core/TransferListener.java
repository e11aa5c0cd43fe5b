/*
 * In the shown uploads, transferTriggered comes first, then for each file transferStarted,
 * dataRead calls and one transferCompleted, and finally transferDone, or else transferFailed or
 * transferCancelled.
 */
package zalderex.transfer.client.core;

import java.util.List;

/**
 * Receives the events of a transfer. opcode 1 is an upload, 2 a download.
 */
public interface TransferListener {
	enum CRCStatusType {
		CRC_STATUS_NULL, CRC_STATUS_SUCCESSFUL, CRC_STATUS_FAILED, CRC_STATUS_UNATTAINABLE, CRC_STATUS_FILELOCKED
	}

	void transferTriggered(List files, int opcode);

	void transferStarted(Object transferId, long size);

	void dataRead(long increase);

	void transferCancelled();

	void transferCompleted(Object transferId, CRCStatusType crcStatus);

	void transferCompleted(Object transferId, byte[] serverStatus);

	void transferDone(List files);

	void transferFailed(ClientException error);
}
