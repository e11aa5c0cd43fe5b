package seltavio.eft.jclient.http.builtin;

import java.io.File;

import zalderex.transfer.client.http.builtin.HTTPUploadTransfer;

/**
 * Queued upload over the builtin HTTP client; counts its failures across requeues.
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
