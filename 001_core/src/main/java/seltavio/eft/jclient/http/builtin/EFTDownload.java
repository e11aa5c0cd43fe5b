/*
 * Downloads for the queue over the builtin HTTP client. begin resets the status and runs the item
 * on a new thread or inline. run marks it running, calls execute and marks it done even after a
 * failure. execute GETs each source URL into the first target folder and reports trigger, start,
 * completion and the final done list to the listeners. cancel comes from another thread and
 * interrupts the copy by closing the stream of the file in progress. A file cut short that way is
 * deleted.
 */
package seltavio.eft.jclient.http.builtin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.http.builtin.GetMethod;
import zalderex.transfer.client.http.builtin.HTTPTransfer;
import zalderex.transfer.client.http.builtin.Header;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queued download over the builtin HTTP client: each source URL is fetched with GET into the
 * folder of the first target. Counts its failures across requeues.
 */
public class EFTDownload extends HTTPTransfer implements Runnable {
	private static final Log log = LogFactory.getLog(EFTDownload.class);

	private int failureCounter = 0;
	private volatile boolean cancelled = false;
	/**
	 * volatile, so cancel on another thread sees the stream that the download thread is currently
	 * reading.
	 */
	private volatile InputStream in = null;

	public void begin() {
		setStatus(0);
		setProxyAuthentication(null);
		setWWWAuthentication(null);
		if (isThreaded()) {
			new Thread(this, "HTTPDOWNLOAD").start();
		} else {
			run();
		}
	}

	public void run() {
		setStatus(1);
		// Reset at each start, so an earlier cancel does not block a new run.
		cancelled = false;
		try {
			execute();
		} catch (ClientException e) {
			// Errors after a cancel are not reported as failures; cancel has already announced
			// transferCancelled.
			if (!cancelled) {
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					((TransferListener) it.next()).transferFailed(e);
				}
			}
		}
		setStatus(2);
	}

	public Object execute() throws ClientException {
		ArrayList done = new ArrayList();
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferTriggered(getSource(), 2);
		}
		authenticate();
		for (Iterator s = getSource().iterator(); s.hasNext() && !cancelled;) {
			String url = (String) s.next();
			File file = new File((String) getTarget().get(0), url.substring(url.lastIndexOf('/') + 1));
			GetMethod method = new GetMethod(url);
			try {
				int status = getClient().executeMethod(method);
				// Any status other than 200 fails the whole execute. The EftHttpError header, when
				// present, is appended to the status line.
				if (status != 200) {
					String error = method.getStatusLine();
					Header h = method.getResponseHeader("EftHttpError");
					throw new ClientException("server error", h != null ? error + " =" + h.getValue() : error);
				}
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					((TransferListener) it.next()).transferStarted(file, method.getConnection().getContentLengthLong());
				}
				in = new TriggeredInputStream(method.getResponseBodyAsStream(), getTransferListeners());
				try (OutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				} finally {
					in.close();
					// cancel() closes in, which can end the copy as if the body were complete.
					if (cancelled) {
						file.delete();
					}
				}
			} catch (IOException e) {
				// Removes the partial file when reading or writing fails.
				file.delete();
				throw new ClientException(e);
			}
			// Leaving here skips the log, the done list and transferCompleted, so a cancelled file
			// is never announced as complete.
			if (cancelled) {
				break;
			}
			log.info("Download completed : " + file);
			done.add(file);
			for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
				((TransferListener) it.next()).transferCompleted(file, TransferListener.CRCStatusType.CRC_STATUS_NULL);
			}
		}
		for (Iterator it = getTransferListeners().iterator(); it.hasNext() && !cancelled;) {
			((TransferListener) it.next()).transferDone(done);
		}
		return done;
	}

	public void cancel() {
		cancelled = true;
		try {
			if (in != null) {
				// Closing the stream is what stops a copy in progress; the running loop then ends,
				// and the finally above deletes the file.
				in.close();
			}
		} catch (IOException e) {
			// A failure to close is only logged at debug; the listeners still hear the cancel.
			log.debug(e);
		}
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferCancelled();
		}
	}

	public void incrementFailureCounter() {
		failureCounter++;
	}

	public int getFailureCounter() {
		return failureCounter;
	}

	public String getFileName() {
		if (getSource().isEmpty()) {
			return null;
		}
		String url = (String) getSource().get(0);
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
