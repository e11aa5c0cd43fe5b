package zalderex.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Stream that reports every byte it returns to the TransferListeners of the list with dataRead.
 * setMaxlength caps the bytes it delivers, so that with skip it reads one slice of a file.
 */
public class TriggeredInputStream extends FilterInputStream {
	private List listeners = null;
	/**
	 * Bytes still to deliver, or -1 for no cap.
	 */
	private long remaining = -1;

	public TriggeredInputStream(InputStream in, List listeners) {
		super(in);
		this.listeners = listeners;
	}

	public TriggeredInputStream(InputStream in, int bufferSize, List listeners) {
		this(new BufferedInputStream(in, bufferSize), listeners);
	}

	public void setMaxlength(long maxlength) {
		remaining = maxlength > 0 ? maxlength : -1;
	}

	public int read() throws IOException {
		if (remaining == 0) {
			return -1;
		}
		int b = super.read();
		if (b != -1) {
			consumed(1);
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (remaining == 0) {
			return -1;
		}
		if (remaining > 0 && len > remaining) {
			len = (int) remaining;
		}
		int n = super.read(b, off, len);
		if (n > 0) {
			consumed(n);
		}
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long s = in.skip(n - skipped);
			if (s <= 0) {
				break;
			}
			skipped += s;
		}
		return skipped;
	}

	private void consumed(int n) {
		if (remaining > 0) {
			remaining -= n;
		}
		if (listeners != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				Object l = it.next();
				if (l instanceof TransferListener) {
					((TransferListener) l).dataRead(n);
				}
			}
		}
	}
}
