/*
 * Test TransferListener that turns each callback into a line in events, except dataRead, which
 * only adds to the byte total, so tests can assert on event order, exact byte counts and the last
 * failure.
 */
package zalderex.transfer.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;

/**
 * Test listener: records each event as a line and counts the bytes read.
 */
public class RecordingListener implements TransferListener {
	/**
	 * A CopyOnWriteArrayList and volatile fields let the test thread see what a transfer thread
	 * recorded, as in threaded uploads.
	 */
	public final List<String> events = new CopyOnWriteArrayList<>();
	public volatile long read = 0;
	public volatile ClientException failure = null;
	public volatile byte[] serverStatus = null;

	public void transferTriggered(List files, int opcode) { events.add("triggered " + opcode); }
	public void transferStarted(Object id, long size) { events.add("started " + size); }
	public void dataRead(long n) { read += n; }
	public void transferCancelled() { events.add("cancelled"); }
	/**
	 * crc is printed through its toString, giving lines such as "completed CRC_STATUS_NULL" that
	 * the FTP tests count.
	 */
	public void transferCompleted(Object id, CRCStatusType crc) { events.add("completed " + crc); }
	public void transferCompleted(Object id, byte[] status) { serverStatus = status; events.add("completed"); }
	public void transferDone(List files) { events.add("done " + files.size()); }
	/**
	 * The line carries both the message and the extended message, so a test can match either text.
	 */
	public void transferFailed(ClientException e) { failure = e; events.add("failed " + e.getMessage() + " " + e.getExtMessage()); }
}
