/*
 * Runs as a thread that logs the current transfer every interval milliseconds and learns its state
 * from the listener calls. transferStarted sets the id and size and resets the byte count,
 * dataRead adds to it, and either transferCompleted clears the id so nothing is logged between
 * files. transferDone, transferFailed and transferCancelled end the loop after its current sleep;
 * an interrupt ends it at once.
 */
package zalderex.transfer.client.core;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the progress of the controller's running transfer every interval, until the transfer is
 * done, failed or cancelled.
 */
public class Monitor implements Runnable, TransferListener {
	private static final Log log = LogFactory.getLog(Monitor.class);

	private int interval = 0;
	private volatile Object current = null;
	private volatile long size = 0;
	private volatile long load = 0;
	private volatile boolean stopped = false;

	public Monitor(TransferController controller, int interval) {
		this.interval = interval;
		// Registered here, so the monitor only sees transfers begun after it is built.
		controller.addTransferListener(this);
	}

	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			if (current != null) {
				log.info("Transfer " + current + " : " + load + "/" + size + " bytes");
			}
		}
	}

	public void transferTriggered(List files, int opcode) {
	}

	public void transferStarted(Object transferId, long size) {
		this.current = transferId;
		this.size = size;
		this.load = 0;
	}

	public void dataRead(long increase) {
		load += increase;
	}

	public void transferCancelled() {
		stopped = true;
	}

	public void transferCompleted(Object transferId, CRCStatusType crcStatus) {
		current = null;
	}

	public void transferCompleted(Object transferId, byte[] serverStatus) {
		current = null;
	}

	public void transferDone(List files) {
		stopped = true;
	}

	public void transferFailed(ClientException error) {
		stopped = true;
	}
}
