package zalderex.transfer.client.core;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hot folder: every interval, when the files under the controller's source folders changed
 * (added, modified or removed) and some are there, starts the controller again.
 */
public class FolderMonitor implements Runnable {
	private static final Log log = LogFactory.getLog(FolderMonitor.class);

	private TransferController controller = null;
	private int interval = 0;
	private Map last = new HashMap();
	private volatile boolean stopped = false;

	public FolderMonitor(TransferController controller, int interval) {
		this.controller = controller;
		this.interval = interval;
	}

	public void run() {
		while (!stopped) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			check();
		}
	}

	/**
	 * One look at the folders: starts the controller when they changed and it is not running.
	 */
	public void check() {
		AbstractTransferController atc = (AbstractTransferController) controller;
		if (atc.getStatus() == 1) {
			return;
		}
		Map now = new HashMap();
		for (Iterator it = atc.getSource().iterator(); it.hasNext();) {
			scan(new File((String) it.next()), now);
		}
		if (!now.equals(last)) {
			last = now;
			if (!now.isEmpty()) {
				log.info("Folder changed, transfer started");
				controller.begin();
			}
		}
	}

	private void scan(File file, Map now) {
		File[] files = file.listFiles();
		if (files == null) {
			if (file.exists()) {
				now.put(file.getAbsolutePath(), file.lastModified() + ":" + file.length());
			}
			return;
		}
		for (int i = 0; i < files.length; i++) {
			scan(files[i], now);
		}
	}

	public void stop() {
		stopped = true;
	}
}
