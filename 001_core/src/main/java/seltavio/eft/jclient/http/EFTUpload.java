/*
 * Adds a failure counter and a display name to the commons-httpclient upload: getFileName gives
 * the last path element of the first source, or null when there are no sources.
 */
package seltavio.eft.jclient.http;

import java.io.File;

import zalderex.transfer.client.http.HTTPUploadTransfer;

/**
 * Queued upload over commons-httpclient; counts its failures across requeues.
 */
public class EFTUpload extends HTTPUploadTransfer {
	private int failureCounter = 0;

	public void incrementFailureCounter() {
		failureCounter++;
	}

	public int getFailureCounter() {
		return failureCounter;
	}

	public String getFileName() {
		return getSource().isEmpty() ? null : new File((String) getSource().get(0)).getName();
	}
}
