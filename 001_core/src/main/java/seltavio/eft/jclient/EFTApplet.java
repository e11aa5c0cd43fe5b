/*
 * Connects the page's script to the transfer queue. init loads a Conf from the resources parameter
 * and lays the applet's own parameters over it. upload and download each build a new transfer
 * controller from that Conf and add it to the QueueManager singleton, which returns an id. The
 * other methods take that id to report on, cancel or remove the item. The checksum and requeue
 * settings sit in static fields, so every applet instance in the JVM shares the values from the
 * last init.
 */
package seltavio.eft.jclient;

import java.applet.Applet;
import java.util.ArrayList;
import java.util.Arrays;

import seltavio.eft.jclient.core.QueueManager;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.util.Conf;

/**
 * The applet: builds the configuration from its parameters and gives the page's script the
 * transfer queue. The modeprefix parameter chooses the flavour of the transfers:
 * seltavio.eft.jclient.http. (commons-httpclient) or seltavio.eft.jclient.http.builtin. (the
 * default).
 */
public class EFTApplet extends Applet {
	private static boolean crcRequired = false;
	private static int autoRequeueCnt = 0;

	private Conf conf = null;

	public static boolean isCRCRequired() {
		return crcRequired;
	}

	public static int getAutoRequeueCnt() {
		return autoRequeueCnt;
	}

	public void init() {
		String resources = getParameter("resources");
		conf = new Conf(resources != null ? resources : Conf.INTERNAL + "resources");
		// A parameter given on the page overrides the value loaded from the resources; a parameter
		// that is absent keeps the loaded value.
		for (int i = 0; i < Conf.PARAMS.length; i++) {
			String value = getParameter(Conf.PARAMS[i]);
			if (value != null) {
				conf.getProperties().setProperty(Conf.PARAMS[i], value);
			}
		}
		conf.setCodebase(getCodeBase());
		conf.setDocumentbase(getDocumentBase());
		conf.initVerboseMode();
		crcRequired = "crc".equalsIgnoreCase(conf.getProperty("checksum"));
		// Read from the raw applet parameter, not from conf, and clamped so that any negative
		// result becomes 0.
		autoRequeueCnt = (int) Math.max(0, conf.getLong(getParameter("autorequeue")));
		QueueManager.getInstance().setConcurrency((int) conf.getLong(conf.getProperty("concurrency")));
	}

	public void destroy() {
		// Only flags the shared QueueManager; reloadedPageKeepsOnePollingThread checks that
		// destroy followed by init leaves a single polling thread.
		QueueManager.getInstance().setDestroy(true);
	}

	private String getModePrefix() {
		String prefix = conf.getProperty("modeprefix");
		return prefix != null ? prefix : "seltavio.eft.jclient.http.builtin.";
	}

	public synchronized long upload(String path, int level) {
		TransferController tc = conf.getTransferController(getModePrefix() + "EFTUpload");
		// Arrays.asList gives a fixed-size list, so it is copied into a resizable ArrayList.
		tc.setSource(new ArrayList(Arrays.asList(path)));
		return QueueManager.getInstance().add(tc, level);
	}

	/**
	 * Conf makes the source URL from the url parameter and the name, and the folder is the
	 * target.
	 */
	public synchronized long download(String name, String folder, int level) {
		// source and target stay in the shared conf only while getTransferController reads them.
		// synchronized keeps two calls from mixing their values, and the finally removes them even
		// when add throws.
		conf.getProperties().setProperty("source", name);
		conf.getProperties().setProperty("target", folder);
		try {
			return QueueManager.getInstance().add(conf.getTransferController(getModePrefix() + "EFTDownload"), level);
		} finally {
			conf.getProperties().remove("source");
			conf.getProperties().remove("target");
		}
	}

	public String getStatus(long id) {
		try {
			return QueueManager.getInstance().getStatus(id).toString();
		} catch (ClientException e) {
			// The exception message is the whole answer, for example ITEMNOTFOUND for an unknown
			// id.
			return e.getMessage();
		}
	}

	/**
	 * Empty, or the refusal as message|extended message.
	 */
	public String cancel(long id, boolean bypass) {
		try {
			QueueManager.getInstance().cancelItem(id, bypass);
			return "";
		} catch (ClientException e) {
			// An unknown id gives ITEMNOTFOUND| with an empty extended part.
			return e.getMessage() + "|" + (e.getExtMessage() != null ? e.getExtMessage() : "");
		}
	}

	public void remove(long id) {
		try {
			// Any ClientException is ignored, so removing an unknown id does nothing.
			QueueManager.getInstance().removeItemFromQueueOut(id);
		} catch (ClientException e) {
		}
	}

	public String getQueueItems(int queue) {
		return QueueManager.getInstance().getQueueItems(queue).toString();
	}

	public int getQueueSize(int queue) {
		return QueueManager.getInstance().getQueueSize(queue);
	}

	public void setConcurrency(int max) {
		QueueManager.getInstance().setConcurrency(max);
	}
}
