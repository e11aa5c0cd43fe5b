/*
 * Holds the per-transfer settings and implements the TransferController helpers that the concrete
 * transfers share. getAllowedSourceFiles checks every source against the hidden, policy, extension
 * and size rules, then checks the totals over whole folder trees. rename applies a MessageFormat
 * template, executeFilter loads and runs the filter class set for an id, and compress zips a file
 * or folder into the tmp folder. Those steps report to the transfer, compress and split listener
 * lists. A value of -1 in a size or count limit means unset, because each check only applies when
 * the limit is above 0.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the configuration a transfer gets from Conf, checks the sources against it, and offers the
 * helpers the transfers share: rename template, chunks, checksums, filters, compression and
 * authentication prompts.
 */
public abstract class AbstractTransferController implements TransferController {
	private static final Log log = LogFactory.getLog(AbstractTransferController.class);

	/**
	 * Public, static and mutable: the buffer length for every digest and zip copy in the JVM.
	 */
	public static int BUFFERSIZE = 4096;

	private Conf rawConf = null;
	private URL serverUrl = null;
	private List target = new ArrayList();
	private List source = new ArrayList();
	private String ext = null;
	private String username = null;
	private String password = null;
	private String tmpDir = null;
	private String whiteList = null;
	private String blackList = null;
	private String zipIgnoreList = null;
	private String zipFolder = null;
	private String policy = null;
	private String template = null;
	private String templateScope = null;
	private String overwrite = null;
	private String resume = null;
	private String authentication = null;
	private String hidden = null;
	private String zipOnFly = null;
	private String metaScope = null;
	private HashMap metaProperties = null;
	private HashMap filterImpls = new HashMap();
	private HashMap filters = new HashMap();
	private List filterIDs = null;
	private String filterChain = null;
	private boolean threaded = true;
	private long maxSize = -1;
	private long minSize = -1;
	private long fullMaxSize = -1;
	private long maxFiles = -1;
	/**
	 * 0 here, unlike the other limits, which start at -1.
	 */
	private long maxDepth = 0;
	private long chunkSize = -1;
	private long timeOut = -1;
	private int retry = -1;
	private int retryDelay = -1;
	private long zipMaxSize = -1;
	private boolean preemptiveAuth = false;
	private HashMap parameters = new HashMap();
	private String paramFile = "file";
	private String encoding = null;
	private String rootDir = "";
	private int status = 0;
	private long resumeOffset = -1;
	/**
	 * Copy-on-write lists let the transfer threads iterate while listeners are added, without
	 * ConcurrentModificationException.
	 */
	private List transferListeners = new CopyOnWriteArrayList();
	private List compressListeners = new CopyOnWriteArrayList();
	private List splitListeners = new CopyOnWriteArrayList();

	public void init() throws ClientException {
		// Only resets the status to 0.
		setStatus(0);
	}

	/**
	 * The sources, files or folders, when every one passes the requirements.
	 */
	public ArrayList getAllowedSourceFiles() throws ClientException {
		ArrayList allowed = new ArrayList();
		long fullSize = 0;
		long files = 0;
		for (Iterator it = getSource().iterator(); it.hasNext();) {
			File file = new File((String) it.next());
			// The first refused source aborts the whole set, with the rule's message and the
			// file's path.
			String reason = getRefusal(file);
			if (reason != null) {
				throw new ClientException(reason, file.getAbsolutePath());
			}
			// Folders add the size and file count of their whole tree. A folder holding files of
			// 10 and 20 bytes, plus a 5-byte file, gives 35 bytes and 3 files.
			fullSize += size(file);
			files += count(file);
			allowed.add(file);
		}
		// The totals are checked only after every source passes on its own.
		if (fullMaxSize > 0 && fullSize > fullMaxSize) {
			throw new ClientException("full max size exceeded", String.valueOf(fullSize));
		}
		if (maxFiles > 0 && files > maxFiles) {
			throw new ClientException("max files exceeded", String.valueOf(files));
		}
		return allowed;
	}

	public boolean isAllowed(File file) {
		return getRefusal(file) == null;
	}

	/**
	 * The ClientException message the file breaks, or null.
	 */
	private String getRefusal(File file) {
		// Hidden files are refused only when hidden is false; any other value, or null, lets them
		// through.
		if (file.isHidden() && "false".equalsIgnoreCase(hidden)) {
			return "hidden file not allowed";
		}
		if (file.isDirectory()) {
			// A folder skips the extension and size checks; only the filesonly policy refuses it.
			return "filesonly".equalsIgnoreCase(policy) ? "directories not allowed" : null;
		}
		// Whitelist first: a name must match it when one is set, and must not match the blacklist.
		if ((whiteList != null && !matches(file.getName(), whiteList))
				|| (blackList != null && matches(file.getName(), blackList))) {
			return "extension not allowed";
		}
		if (maxSize > 0 && file.length() > maxSize) {
			return "max size exceeded";
		}
		if (minSize > 0 && file.length() < minSize) {
			return "min size no reached";
		}
		return null;
	}

	/**
	 * True when the name ends with one of the comma-separated extensions or names of the list,
	 * ignoring case; "txt", ".txt" and "*.txt" name the same extension.
	 */
	private boolean matches(String name, String list) {
		String lname = name.toLowerCase();
		StringTokenizer st = new StringTokenizer(list, ",");
		while (st.hasMoreTokens()) {
			String item = st.nextToken().trim().toLowerCase();
			// A leading star is dropped, so "*.log" becomes ".log", and "*" alone becomes empty
			// and is skipped.
			if (item.startsWith("*")) {
				item = item.substring(1);
			}
			// A whole-name match also counts: list "txt, *.LOG" matches "txt" and "a.log", but not
			// "atxt".
			if (item.length() > 0 && (lname.equals(item) || lname.endsWith(item.startsWith(".") ? item : "." + item))) {
				return true;
			}
		}
		return false;
	}

	private long size(File file) {
		long size = file.length();
		// listFiles is null for anything that is not a readable directory, so that counts by its
		// own length.
		File[] files = file.listFiles();
		if (files != null) {
			size = 0;
			for (int i = 0; i < files.length; i++) {
				size += size(files[i]);
			}
		}
		return size;
	}

	private long count(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			// Each non-folder counts 1, while a folder counts only what it contains, so an empty
			// folder counts 0.
			return 1;
		}
		long count = 0;
		for (int i = 0; i < files.length; i++) {
			count += count(files[i]);
		}
		return count;
	}

	public long getLong(String str) {
		// null and text that is not a number both give -1, the same as an explicit "-1".
		long ret = -1;
		if (str != null) {
			try {
				ret = Long.parseLong(str);
			} catch (NumberFormatException e) {
			}
		}
		return ret;
	}

	public long getChunks(File file) {
		// A chunk size of 0 or less sends the file as one chunk.
		if (chunkSize <= 0) {
			return 1;
		}
		// Ceiling division: 10 bytes in chunks of 4 gives (10 + 3) / 4 = 3. An empty file still
		// gives 1.
		return Math.max(1, (file.length() + chunkSize - 1) / chunkSize);
	}

	public long getLastChunkSize(File file) {
		// 10 bytes in chunks of 4 leave 10 - 2 * 4 = 2. An empty file gives 0, and with no chunk
		// size the whole length.
		return file.length() - (getChunks(file) - 1) * chunkSize;
	}

	/**
	 * CRC32 of the first n bytes of the file, or of the whole file when n is negative.
	 */
	public long getCRC32(File file, long n) throws ClientException {
		CRC32 crc = new CRC32();
		digest(file, n, crc, null);
		return crc.getValue();
	}

	public byte[] getMD5(File file, long n) throws ClientException {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest(file, n, null, md);
			return md.digest();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new ClientException(e);
		}
	}

	private void digest(File file, long n, CRC32 crc, MessageDigest md) throws ClientException {
		byte[] buffer = new byte[BUFFERSIZE];
		// A negative n reads to the end of the file; n = 0 reads nothing, so the digest is that of
		// no bytes.
		long left = n < 0 ? Long.MAX_VALUE : n;
		try (InputStream in = new FileInputStream(file)) {
			int read;
			// Each read is capped at what is left: n = 5000 with a 4096-byte buffer reads 4096
			// bytes, then 904.
			while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				if (crc != null) {
					crc.update(buffer, 0, read);
				} else {
					md.update(buffer, 0, read);
				}
				left -= read;
			}
		} catch (IOException e) {
			throw new ClientException(e);
		}
	}

	public String hexDump(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff turns a signed byte such as -1 into FF, two uppercase digits per
			// byte.
			sb.append(String.format("%02X", data[i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Applies the template, a MessageFormat pattern with {0} the name without extension, {1} the
	 * extension with its dot and {2} the index: "{0}{2,choice,0#|1#_{2}}{1}" gives a.txt, a_1.txt,
	 * a_2.txt... An index whose name is the same as the previous index's means no candidate is
	 * left, and gives null.
	 */
	public String rename(String name, String template, int index) {
		if (template == null) {
			return index > 0 ? null : name; // no template, no alternative name (overwrite=false alone)
		}
		String renamed = format(name, template, index);
		// A template that ignores the index gives the same name for every index. rename("a.txt",
		// "{0}{1}", 1) matches index 0, so it returns null.
		if (index > 0 && renamed.equals(format(name, template, index - 1))) {
			return null;
		}
		return renamed;
	}

	private String format(String name, String template, int index) {
		int dot = name.lastIndexOf('.');
		// The dot must come after the first character: ".bashrc" has no extension, and "a.tar.gz"
		// splits into "a.tar" and ".gz".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		// MessageFormat treats apostrophes in the template as quotes.
		return MessageFormat.format(template, base, extension, Integer.valueOf(index));
	}

	/**
	 * Runs the filter set for the id ("preprocessing", "" for the main one, or an additional id)
	 * with its parameters; null when no filter is set for the id.
	 */
	public Object executeFilter(Object input, String id) throws ClientException {
		// Ids with no class set return null without running anything.
		String impl = (String) filterImpls.get(id);
		if (impl == null) {
			return null;
		}
		try {
			// A new instance, built with the class's public no-argument constructor, is made for
			// each call.
			TransferFilter filter = (TransferFilter) Class.forName(impl).getConstructor().newInstance();
			Properties params = new Properties();
			// Reads the pairs idfilterparamN and idfiltervalueN for N from 1 to 16; a pair with
			// either half missing is skipped.
			for (int i = 1; i <= 16; i++) {
				String param = getRawConf().getProperty(id + "filterparam" + i);
				String value = getRawConf().getProperty(id + "filtervalue" + i);
				if (param != null && value != null) {
					params.setProperty(param, value);
				}
			}
			// The tmp folder is added only when the filter's own parameters do not name one.
			if (getTmpFolder() != null && params.getProperty("tmpfolder") == null) {
				params.setProperty("tmpfolder", getTmpFolder());
			}
			cleanFilter(id); // the same id's earlier output (series mode keeps it until the next file)
			filters.put(id, filter);
			return filter.execute(input, params);
		} catch (ClientException e) {
			// A ClientException goes up unchanged; any other exception, including a class that
			// fails to load, is wrapped.
			throw e;
		} catch (Exception e) {
			throw new ClientException(e);
		}
	}

	/**
	 * Cleans every filter but the preprocessing one: in series mode each filter's output is the
	 * next one's input, so all are held until the upload ends.
	 */
	public void cleanFilter() {
		// The keys are copied because cleanFilter(id) removes entries from the map during the
		// loop.
		for (Object id : new ArrayList(filters.keySet())) {
			if (!"preprocessing".equals(id)) {
				cleanFilter((String) id);
			}
		}
	}

	public void cleanFilter(String id) {
		TransferFilter filter = (TransferFilter) filters.remove(id);
		if (filter != null) {
			filter.clean();
		}
	}

	/**
	 * Zips the file or folder into the tmp folder, leaving out the names of zipignorelist.
	 */
	public File compress(File file, String ziponfly) throws ClientException {
		long total = size(file);
		for (Iterator it = compressListeners.iterator(); it.hasNext();) {
			((CompressListener) it.next()).compressStarted(file, total);
		}
		File zip = null;
		try {
			// Without a tmp folder the JVM's java.io.tmpdir is used. The zip is named after the
			// source plus .zip, so a second zip of the same name writes over the first.
			File folder = new File(getTmpFolder() != null ? getTmpFolder() : System.getProperty("java.io.tmpdir"));
			zip = new File(folder, file.getName() + ".zip");
			try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
				zip(zos, file, file.getName());
			}
		} catch (IOException e) {
			// The partial zip is deleted, the compress listeners hear compressFailed, and the same
			// exception is thrown.
			if (zip != null) {
				zip.delete();
			}
			ClientException ce = new ClientException(e);
			for (Iterator it = compressListeners.iterator(); it.hasNext();) {
				((CompressListener) it.next()).compressFailed(ce);
			}
			throw ce;
		}
		for (Iterator it = compressListeners.iterator(); it.hasNext();) {
			((CompressListener) it.next()).compressCompleted(file, zip.length());
		}
		return zip;
	}

	private void zip(ZipOutputStream zos, File file, String entry) throws IOException {
		// Checked against every name, the top one included, so an ignored top name gives an empty
		// zip.
		if (zipIgnoreList != null && matches(file.getName(), zipIgnoreList)) {
			return;
		}
		File[] files = file.listFiles();
		if (files != null) {
			// Folder entries end with a slash, and an empty folder still gets its own entry. Entry
			// paths are relative to the top name, such as docs/a.txt.
			zos.putNextEntry(new ZipEntry(entry + "/"));
			zos.closeEntry();
			for (int i = 0; i < files.length; i++) {
				zip(zos, files[i], entry + "/" + files[i].getName());
			}
			return;
		}
		zos.putNextEntry(new ZipEntry(entry));
		byte[] buffer = new byte[BUFFERSIZE];
		try (InputStream in = new FileInputStream(file)) {
			int read;
			while ((read = in.read(buffer)) > 0) {
				zos.write(buffer, 0, read);
				// dataCompressed reports the bytes read from the source, not the compressed size.
				for (Iterator it = compressListeners.iterator(); it.hasNext();) {
					((CompressListener) it.next()).dataCompressed(read);
				}
			}
		}
		zos.closeEntry();
	}

	/**
	 * False, and the listeners hear "compressed max size exceeded", when the zip is over
	 * zipmaxsize.
	 */
	public boolean checkZipMaxSize(File zip) {
		// The failure goes to the transfer listeners, not the compress listeners.
		if (zipMaxSize > 0 && zip.length() > zipMaxSize) {
			ClientException ce = new ClientException("compressed max size exceeded", zip.getName());
			for (Iterator it = transferListeners.iterator(); it.hasNext();) {
				((TransferListener) it.next()).transferFailed(ce);
			}
			return false;
		}
		return true;
	}

	/**
	 * Asks the JVM's Authenticator, which the browser answers in an applet, for the credentials
	 * of the model's server (host[:port]); null when nobody answers (cancel).
	 */
	public PasswordAuthentication authenticate(AuthenticationModel model, int attempt) {
		String server = model.getServer() != null ? model.getServer() : "";
		// "host:8080" gives host "host" and port 8080. With no colon, or a leading one as in
		// ":80", the whole text is the host and the port is -1.
		int colon = server.lastIndexOf(':');
		String host = colon > 0 ? server.substring(0, colon) : server;
		// A port that is not a number also becomes -1 through getLong.
		int port = colon > 0 ? (int) getLong(server.substring(colon + 1)) : -1;
		String protocol = serverUrl != null ? serverUrl.getProtocol() : "http";
		log.info("Authentication requested for " + server + " (attempt " + attempt + ")");
		// When no default Authenticator is installed, this returns null, the same as a cancel.
		return Authenticator.requestPasswordAuthentication(host, null, port, protocol, model.getRealm(),
				model.getScheme(), serverUrl,
				model.isProxy() ? Authenticator.RequestorType.PROXY : Authenticator.RequestorType.SERVER);
	}

	public void addTransferListener(TransferListener listener) {
		transferListeners.add(listener);
	}

	public void addCompressListener(CompressListener listener) {
		compressListeners.add(listener);
	}

	public List getTransferListeners() {
		return transferListeners;
	}

	public List getSplitListeners() {
		return splitListeners;
	}

	public HashMap getParameters(String type) {
		return parameters;
	}

	public void setParameters(HashMap parameters) {
		// null gives an empty map, so callers never get null back.
		this.parameters = parameters != null ? parameters : new HashMap();
	}

	public void setPreProcessingFilterImpl(String impl) {
		setFilterImpl(impl, "preprocessing");
	}

	public void setFilterImpl(String impl) {
		setFilterImpl(impl, "");
	}

	public void setFilterImpl(String impl, String id) {
		// A null class is ignored, so an id once set cannot be cleared here.
		if (impl != null) {
			filterImpls.put(id, impl);
		}
	}

	public Conf getRawConf() {
		return rawConf;
	}

	public void setRawConf(Conf rawConf) {
		this.rawConf = rawConf;
	}

	public URL getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(URL serverUrl) {
		this.serverUrl = serverUrl;
	}

	public List getTarget() {
		return target;
	}

	public void setTarget(List target) {
		this.target = target;
	}

	public List getSource() {
		return source;
	}

	public void setSource(List source) {
		this.source = source;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTmpFolder() {
		return tmpDir;
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public void setWhiteList(String whiteList) {
		this.whiteList = whiteList;
	}

	public void setBlackList(String blackList) {
		this.blackList = blackList;
	}

	public void setZipIgnoreList(String zipIgnoreList) {
		this.zipIgnoreList = zipIgnoreList;
	}

	public String getZipFolder() {
		return zipFolder;
	}

	public void setZipFolder(String zipFolder) {
		this.zipFolder = zipFolder;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getTemplateScope() {
		return templateScope;
	}

	public void setTemplateScope(String templateScope) {
		this.templateScope = templateScope;
	}

	public String getOverwrite() {
		return overwrite;
	}

	public void setOverwrite(String overwrite) {
		this.overwrite = overwrite;
	}

	public String getResume() {
		return resume;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String getAuthentication() {
		return authentication;
	}

	public void setAuthentication(String authentication) {
		this.authentication = authentication;
	}

	public void setHidden(String hidden) {
		this.hidden = hidden;
	}

	public String getZipOnFly() {
		return zipOnFly;
	}

	public void setZipOnFly(String zipOnFly) {
		this.zipOnFly = zipOnFly;
	}

	public void setMetaScope(String metaScope) {
		this.metaScope = metaScope;
	}

	public void setMetaProperties(HashMap metaProperties) {
		this.metaProperties = metaProperties;
	}

	public List getFilterIDs() {
		return filterIDs;
	}

	public void setFilterIDs(List filterIDs) {
		this.filterIDs = filterIDs;
	}

	public String getFilterChain() {
		return filterChain;
	}

	public void setFilterChain(String filterChain) {
		this.filterChain = filterChain;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}

	public long getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(long maxSize) {
		this.maxSize = maxSize;
	}

	public void setMinSize(long minSize) {
		this.minSize = minSize;
	}

	public void setFullMaxSize(long fullMaxSize) {
		this.fullMaxSize = fullMaxSize;
	}

	public void setMaxFiles(long maxFiles) {
		this.maxFiles = maxFiles;
	}

	public long getMaxDepth() {
		return maxDepth;
	}

	public void setMaxDepth(long maxDepth) {
		this.maxDepth = maxDepth;
	}

	public long getChunkSize() {
		return chunkSize;
	}

	public void setChunkSize(long chunkSize) {
		this.chunkSize = chunkSize;
	}

	public long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(long timeOut) {
		this.timeOut = timeOut;
	}

	public int getRetry() {
		return retry;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	/**
	 * In seconds.
	 */
	public int getRetryDelay() {
		return retryDelay;
	}

	public void setRetryDelay(int retryDelay) {
		this.retryDelay = retryDelay;
	}

	public void setZipMaxSize(long zipMaxSize) {
		this.zipMaxSize = zipMaxSize;
	}

	public boolean getPreemptiveAuth() {
		return preemptiveAuth;
	}

	public void setPreemptiveAuth(boolean preemptiveAuth) {
		this.preemptiveAuth = preemptiveAuth;
	}

	public String getParamFile() {
		return paramFile;
	}

	public void setParamFile(String paramFile) {
		this.paramFile = paramFile;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * 0 ready, 1 running, 2 done.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setResumeOffset(long resumeOffset) {
		this.resumeOffset = resumeOffset;
	}
}
