package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import zalderex.transfer.client.core.AbstractTransferController;
import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;

/**
 * Uploads the allowed sources to the folder of the server URL over FTP, or over FTP with explicit
 * TLS when the mode is ftps. Source folders are made on the server and walked to the folder depth.
 */
public class FTPUploadTransfer extends AbstractTransferController implements Runnable {
	private static final Log log = LogFactory.getLog(FTPUploadTransfer.class);
	private volatile boolean cancelled = false;
	private volatile InputStream in = null;
	private FTPClient ftp = null;
	private ArrayList uploaded = null;

	public void begin() {
		setStatus(0);
		if (isThreaded()) {
			new Thread(this, "FTPUPLOAD").start();
		} else {
			run();
		}
	}

	public void run() {
		try {
			execute();
		} catch (ClientException e) {
			// Failures after a cancel are not reported as failures.
			if (!cancelled) {
				log.info("Upload failed : " + e.getMessage() + " " + e.getExtMessage());
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					((TransferListener) it.next()).transferFailed(e);
				}
			}
		}
	}

	/**
	 * Runs the upload in the calling thread and returns the uploaded files.
	 */
	public Object execute() throws ClientException {
		setStatus(1);
		cancelled = false;
		uploaded = new ArrayList();
		try {
			ArrayList allowed = getAllowedSourceFiles();
			for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
				((TransferListener) it.next()).transferTriggered(allowed, 1);
			}
			attempt(null, null);
			for (Iterator it = allowed.iterator(); it.hasNext();) {
				send((File) it.next(), "", 0);
			}
			for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
				((TransferListener) it.next()).transferDone(uploaded);
			}
			return uploaded;
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			disconnect();
			setStatus(2);
		}
	}

	/**
	 * Connects, logs in (anonymous without a username) and changes to the URL's folder, which is
	 * relative to the login folder as in ftp URLs ("%2F" at its start makes it absolute).
	 */
	private void connect() throws IOException, ClientException {
		URL url = getServerUrl();
		FTPSClient ftps = "ftps".equalsIgnoreCase(getRawConf().getProperty("mode")) ? new FTPSClient(false) : null;
		if (ftps != null) {
			// commons-net checks only the validity dates of the server's certificate by default.
			// Without a trust manager of its own, the TLS context uses the JVM's default trust
			// store (cacerts, or the one javax.net.ssl.trustStore names), and the host name is
			// checked against the certificate: a self-signed server has to be trusted there.
			ftps.setTrustManager(null);
			ftps.setEndpointCheckingEnabled(true);
		}
		ftp = ftps != null ? ftps : new FTPClient();
		if (getEncoding() != null) {
			ftp.setControlEncoding(getEncoding());
		}
		if (getTimeOut() > 0) {
			ftp.setConnectTimeout((int) getTimeOut());
			ftp.setDefaultTimeout((int) getTimeOut());
		}
		ftp.connect(url.getHost(), url.getPort() > 0 ? url.getPort() : ftp.getDefaultPort());
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		check(ftp.login(getUsername() != null ? getUsername() : "anonymous", getPassword() != null ? getPassword() : ""));
		if (ftps != null) {
			// The data connections are encrypted too.
			ftps.execPBSZ(0);
			ftps.execPROT("P");
		}
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
		ftp.enterLocalPassiveMode();
		String folder = url.getPath().startsWith("/") ? url.getPath().substring(1) : url.getPath();
		folder = URLDecoder.decode(folder.replace("+", "%2B"), "UTF-8");
		check(folder.length() == 0 || ftp.changeWorkingDirectory(folder));
	}

	/**
	 * A refused command gives a "server error" with the server's answer.
	 */
	private void check(boolean ok) throws ClientException {
		if (!ok) {
			throw new ClientException("server error", ftp.getReplyString().trim());
		}
	}

	private void disconnect() {
		if (ftp != null && ftp.isConnected()) {
			try {
				ftp.disconnect();
			} catch (IOException e) {
				log.debug(e);
			}
		}
	}

	/**
	 * Sends a file, or makes a folder on the server and sends what it holds. As in the HTTP
	 * upload's walk, the sources are at depth 0, and a negative folder depth has no limit.
	 */
	private void send(File file, String remoteDir, long depth) throws IOException, ClientException {
		if (!isAllowed(file)) {
			return;
		}
		String name = remoteDir + file.getName();
		if (file.isDirectory()) {
			if (getMaxDepth() < 0 || depth <= getMaxDepth()) {
				// Fails harmlessly when the folder exists.
				ftp.makeDirectory(name);
				File[] files = file.listFiles();
				for (int i = 0; files != null && i < files.length; i++) {
					send(files[i], name + "/", depth + 1);
				}
			}
			return;
		}
		if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true") && ftp.getSize(name) != null) {
			throw new ClientException("overwrite not allowed", name);
		}
		attempt(file, name);
	}

	/**
	 * Stores the file, or only connects when it is null, in up to retry+1 attempts; each attempt
	 * after the first is made on a new session, since a failure may leave the old one unusable.
	 */
	private void attempt(File file, String name) throws IOException, ClientException {
		for (int attempt = 1;; attempt++) {
			try {
				if (attempt > 1 || file == null) {
					disconnect();
					connect();
				}
				if (file != null) {
					store(file, name);
				}
				return;
			} catch (IOException | ClientException e) {
				if (cancelled || attempt > getRetry()) {
					throw e;
				}
				log.info("Attempt " + attempt + "/" + getRetry() + " failed : " + e.getMessage());
				try {
					Thread.sleep(Math.max(getRetryDelay(), 0) * 1000L);
				} catch (InterruptedException ie) {
					log.debug(ie);
				}
			}
		}
	}

	private void store(File file, String name) throws IOException, ClientException {
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferStarted(file, file.length());
		}
		in = getRawConf().getTriggeredInputStream(new FileInputStream(file), getTransferListeners());
		try {
			// Checked once the stream is set, so a cancel either closes it or is seen here.
			if (cancelled) {
				throw new ClientException("cancelled");
			}
			check(ftp.storeFile(name, in));
		} finally {
			in.close();
		}
		uploaded.add(file);
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferCompleted(file, TransferListener.CRCStatusType.CRC_STATUS_NULL);
		}
		log.info("Upload completed : " + file.getAbsolutePath());
	}

	/**
	 * Stops the walk and closes the stream being sent, which makes the running transfer fail and
	 * close its data connection: the server keeps at most the part sent so far.
	 */
	public void cancel() {
		cancelled = true;
		InputStream stream = in;
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log.debug(e);
			}
		}
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferCancelled();
		}
		log.info("Upload cancelled");
	}
}
