/*
 * Walks the sources in run, in a new thread or the caller's, sends each file through
 * transferAndRetry and transfer, and reports to the transfer listeners. begin sets proxy and WWW
 * authentication before the walk. init must run first, since it takes the upload URL from the
 * first target. The cancelled flag and the current PostMethod are shared between the walking
 * thread and cancel, which aborts the request in flight.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.PartSource;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Upload over commons-httpclient: each allowed source file is sent by a multipart POST to the
 * first target, with the custom parameters as string parts.
 */
public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {
	private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);
	/**
	 * Custom parameter whose value "true", in any case, makes begin pass all custom parameters as
	 * credentials.
	 */
	public static String DYNAMICAUTH = "dynamicauth";

	protected String uploadurl = null;
	/**
	 * Checked by the walk between files and set by cancel from another thread; once it is set,
	 * failures are not reported.
	 */
	protected volatile boolean cancelled = false;
	protected volatile PostMethod method = null;
	protected ArrayList uploadedfiles = null;

	public void init() throws ClientException {
		super.init();
		setStatus(0);
		// A null or empty target list fails init; only the first entry is used.
		List t = getTarget();
		if (t == null || t.size() == 0) {
			throw new ClientException("HTTP upload url is missing");
		}
		uploadurl = (String) t.get(0);
	}

	public void begin() {
		setStatus(0);
		// As in the builtin upload, only dynamicauth "true" takes the credentials from the custom
		// parameters.
		HashMap authenticationParameters = null;
		String dauth = (String) getCustomParameters().get(DYNAMICAUTH);
		if (dauth != null && dauth.equalsIgnoreCase("true")) {
			authenticationParameters = getCustomParameters();
		}
		setProxyAuthentication(authenticationParameters);
		setWWWAuthentication(authenticationParameters);
		if (isThreaded()) {
			new Thread(this, "HTTPUPLOAD").start();
		} else {
			run();
		}
	}

	public void run() {
		// Status 1 while the walk runs and 2 once it ends; FolderMonitor skips its checks while it
		// is 1.
		setStatus(1);
		cancelled = false;
		uploadedfiles = new ArrayList();
		try {
			ArrayList allowed = getAllowedSourceFiles();
			for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
				((TransferListener) it.next()).transferTriggered(allowed, 1);
			}
			authenticate();
			for (Iterator it = allowed.iterator(); it.hasNext() && !cancelled;) {
				File file = (File) it.next();
				// Files named directly as sources are not checked with isAllowed here, unlike the
				// files met inside folders.
				if (file.isDirectory()) {
					recurseProcess(file, 0);
				} else {
					transferAndRetry(file);
				}
			}
			if (!cancelled) {
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					((TransferListener) it.next()).transferDone(uploadedfiles);
				}
			}
		} catch (ClientException e) {
			if (!cancelled) {
				log.info("Upload failed", e);
				for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
					((TransferListener) it.next()).transferFailed(e);
				}
			}
		}
		setStatus(2);
	}

	/**
	 * A negative folder depth walks without limit; 0 sends only the files directly in the folder.
	 */
	protected void recurseProcess(File folder, long depth) throws ClientException {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length && !cancelled; i++) {
			if (files[i].isDirectory()) {
				// Example: with maxdepth 1, the files of a source folder (depth 0) and of its
				// subfolders (depth 1) are sent, while a sub-subfolder fails 2 <= 1 and is
				// skipped.
				if (getMaxDepth() < 0 || depth + 1 <= getMaxDepth()) {
					recurseProcess(files[i], depth + 1);
				}
			} else if (isAllowed(files[i])) {
				transferAndRetry(files[i]);
			}
		}
	}

	/**
	 * Up to retry+1 attempts, retrydelay seconds apart.
	 */
	protected void transferAndRetry(File file) throws ClientException {
		for (int attempt = 0;; attempt++) {
			try {
				transfer(file);
				return;
			} catch (ClientException e) {
				// Example: retry 2 makes attempts 0, 1 and 2 and throws the third failure; retry 0
				// or less gives one attempt.
				if (cancelled || attempt >= getRetry()) {
					throw e;
				}
				log.info("Attempt " + (attempt + 1) + "/" + getRetry());
				try {
					Thread.sleep(Math.max(getRetryDelay(), 0) * 1000L);
				} catch (InterruptedException e1) {
					log.error(e1);
				}
			}
		}
	}

	protected void transfer(final File file) throws ClientException {
		// As in the builtin upload, overwrite other than "true" refuses a name the server holds.
		if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true")
				&& headInfo(uploadurl, Collections.singletonMap("filename", file.getName()), false).get("size") != null) {
			// Thrown before transferStarted, and retried by transferAndRetry like any other
			// failure.
			throw new ClientException("overwrite not allowed", file.getName());
		}
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferStarted(file, file.length());
		}
		// The stream is opened when the entity is written and counts the bytes to dataRead as they
		// are sent.
		PartSource source = new PartSource() {
			public long getLength() {
				return file.length();
			}

			public String getFileName() {
				return file.getName();
			}

			public InputStream createInputStream() throws IOException {
				return getRawConf().getTriggeredInputStream(new FileInputStream(file), getTransferListeners());
			}
		};
		List parts = new ArrayList();
		for (Iterator it = getCustomParameters().keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			// Every custom parameter except the error-header key goes out as a string part ahead
			// of the file part, dynamicauth included.
			if (!key.equalsIgnoreCase(ERRORHEADER)) {
				parts.add(new StringPart(key, (String) getCustomParameters().get(key), getEncoding()));
			}
		}
		parts.add(new FilePart(getParamFile(), source, getCustomFilenameMap().getContentTypeFor(file.getName()),
				getEncoding()));
		// Stored in the field before it runs so that cancel, from another thread, can abort it.
		method = new PostMethod(uploadurl);
		byte[] responseBody = null;
		try {
			method.setRequestEntity(new MultipartRequestEntity((Part[]) parts.toArray(new Part[parts.size()]),
					method.getParams()));
			log.info("Upload (POST) started : " + file.getAbsolutePath());
			int status = getClient().executeMethod(method);
			log.info("Upload Status code = " + status);
			// Only 200, 201 and 204 count as success; any other status fails the attempt.
			if (status != 200 && status != 201 && status != 204) {
				String responseError = method.getStatusLine().toString();
				String errorHeader = (String) getCustomParameters().get(ERRORHEADER);
				// If the ERRORHEADER parameter names a header present in the response, its value
				// replaces the status line as the error detail.
				Header h = errorHeader != null ? method.getResponseHeader(errorHeader) : null;
				if (h != null) {
					responseError = h.getValue();
				}
				throw new ClientException("server error", responseError);
			}
			responseBody = method.getResponseBody();
		} catch (IOException e) {
			throw new ClientException(e);
		} finally {
			method.releaseConnection();
		}
		uploadedfiles.add(file);
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferCompleted(file, responseBody);
		}
	}

	/**
	 * Sets the flag before aborting so the failure the abort causes is not reported; listeners get
	 * transferCancelled even when nothing is running.
	 */
	public void cancel() {
		cancelled = true;
		if (method != null) {
			method.abort();
		}
		for (Iterator it = getTransferListeners().iterator(); it.hasNext();) {
			((TransferListener) it.next()).transferCancelled();
		}
		log.info("Upload Cancelled");
	}

	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}
}
