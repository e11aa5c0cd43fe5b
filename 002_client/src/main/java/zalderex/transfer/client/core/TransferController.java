/*
 * Contract made of the setters, init, begin, execute and cancel: Conf.getTransferController fills
 * in the settings, init reads them, and the transfer then runs with its events going to the
 * listeners registered with addTransferListener and addCompressListener.
 */
package zalderex.transfer.client.core;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import zalderex.transfer.client.util.Conf;

/**
 * A transfer, configured by Conf.getTransferController through these setters, then started with
 * begin (or execute) and stopped with cancel.
 */
public interface TransferController {
	/**
	 * HTTPUploadTransfer takes its upload URL from the first target here, so setTarget must be
	 * called before init.
	 */
	void init() throws ClientException;

	/**
	 * In both shown uploads, runs in a new thread when setThreaded(true) was given, otherwise in
	 * the caller's, and reports failures through transferFailed rather than throwing.
	 */
	void begin();

	void cancel();

	/**
	 * FTPUploadTransfer runs in the caller's thread and returns the uploaded files;
	 * HTTPUploadTransfer only throws.
	 */
	Object execute() throws ClientException;

	void addTransferListener(TransferListener listener);

	void addCompressListener(CompressListener listener);

	void setRawConf(Conf conf);

	void setServerUrl(URL url);

	void setTarget(List target);

	void setSource(List source);

	void setExt(String ext);

	void setUsername(String username);

	void setPassword(String password);

	void setTmpDir(String tmpDir);

	void setWhiteList(String whiteList);

	void setBlackList(String blackList);

	void setZipIgnoreList(String zipIgnoreList);

	void setZipFolder(String zipFolder);

	void setPolicy(String policy);

	void setTemplate(String template);

	void setTemplateScope(String templateScope);

	void setOverwrite(String overwrite);

	void setResume(String resume);

	void setAuthentication(String authentication);

	void setHidden(String hidden);

	void setZipOnFly(String zipOnFly);

	void setMetaScope(String metaScope);

	void setMetaProperties(HashMap metaProperties);

	void setPreProcessingFilterImpl(String impl);

	void setFilterImpl(String impl);

	void setFilterImpl(String impl, String id);

	void setFilterIDs(List filterIDs);

	void setFilterChain(String filterChain);

	void setThreaded(boolean threaded);

	void setMaxSize(long maxSize);

	void setMinSize(long minSize);

	void setFullMaxSize(long fullMaxSize);

	void setMaxFiles(long maxFiles);

	void setMaxDepth(long maxDepth);

	void setChunkSize(long chunkSize);

	void setTimeOut(long timeOut);

	void setRetry(int retry);

	void setRetryDelay(int retryDelay);

	void setZipMaxSize(long zipMaxSize);

	void setPreemptiveAuth(boolean preemptiveAuth);

	void setParameters(HashMap parameters);

	void setParamFile(String paramFile);

	void setEncoding(String encoding);
}
