/*
 * Uploads local files and folders to an HTTP server as a multipart POST or a PUT, or runs the
 * whole pipeline without sending anything when the HTTP method is "none", and reports progress to
 * transfer and split listeners. begin sets up authentication and then calls run, either on a new
 * thread or inline. run checks the sources, applies an optional preprocessing filter and walks
 * folders, passing each file to process. process applies filters and calls processFile, which may
 * compress the file and then sends it whole or in chunks through transferAndRetry and transfer.
 * Fields such as zip, processed, pfin, fout, sfullfilename and rfilename hold per-file state
 * shared by these methods and by cancel, so calls for different files must not overlap on one
 * instance.
 */
package zalderex.transfer.client.http.builtin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {
	private final static Log log=LogFactory.getLog(HTTPUploadTransfer.class);
	/**
	 * Keys looked up in the custom parameter map; for most of them the value "true" switches a
	 * feature on, and in transfer every custom parameter is also sent with the request.
	 */
	public static String RELATIVEFILENAME="relativefilename";
	public static String NOTIFYRELATIVEFILENAME="notifyrelativefilename";
	public static String FULLFILENAME="fullfilename";
	public static String SELECTEDFULLFILENAME="selectedfullfilename";		// true, initial, oncompleted	
	public static String FILETIMESTAMP="filetimestamp";
	public static String EMPTYDIRECTORY="emptydirectory";
	public static String CHUNKID="chunkid";
	public static String CHUNKAMOUNT="chunkamount";
	public static String CHUNKBASE="chunkbase";
	public static String CHUNKBASESIZE="chunkbasesize";
	public static String CHUNKONFLY="chunkonfly";
	public static String CHUNKONFLYOFFSET="chunkonflyoffset";
	public static String CHUNKONFLYSIZE="chunkonflysize";
	public static String CHUNKEXTENSION="chunkextension";
	public static String ALTCHUNKBASE="altchunkbase";
	public static String CHUNKACTION="chunkaction";
	public static String HTTPMETHOD="httpmethod";
	public static String ACCOUNT="account";
	public static String RETRYERRORHEADER="retryonerrorheader";
	public static String HEADEXTRAPARAMETERS="headextraparameters";
	public static String DELETEAFTERUPLOAD="deleteafterupload";
	public static String DYNAMICAUTH="dynamicauth";
	public static String MKCOL="mkcol";
	/**
	 * Set by cancel and checked by the file loop in run and by the retry loop, so a cancelled
	 * upload stops between files and attempts.
	 */
	protected boolean cancelled=false;
	/**
	 * The multipart file part currently being sent, kept so cancel can close it mid-transfer.
	 */
	protected CustomFilePartSource source=null;
	protected CustomFilePart param=null;
	/**
	 * Open output of the chunk being written and open input of the PUT body, kept as fields so
	 * cancel can close them.
	 */
	protected FileOutputStream fout=null;
	protected FileInputStream pfin=null;
	protected String uploadurl=null;
	/**
	 * Absolute path of the file as selected, stored before filters or compression replace it; used
	 * for the SELECTEDFULLFILENAME options.
	 */
	protected String sfullfilename=null;
	/**
	 * Relative remote name computed in transfer when RELATIVEFILENAME is on; it is what gets
	 * reported when NOTIFYRELATIVEFILENAME is set.
	 */
	protected String rfilename=null;
	/**
	 * Collects the files reported to transferDone at the end of run; recreated on each run.
	 */
	protected ArrayList uploadedfiles=null;
	/**
	 * Temporary compressed copy of the current file; deleteTmpZip removes it after each upload and
	 * again in run's finally.
	 */
	protected File zip=null;
	/**
	 * Latest filter output; run's finally calls cleanFilter only while it is still set, which
	 * happens when a series chain leaves it in place.
	 */
	protected File processed=null;
	/**
	 * When this equals "chunkratio", the split path is taken even for a file that fits in one
	 * chunk.
	 */
	protected String chunkratioStr=null;
	public HTTPUploadTransfer() {
		super();
		log.info("JSE Built-in HTTP 2.8");
		cancelled=false;
		source=null;
		param=null;
		uploadurl=null;
	}
	public void init() throws ClientException {
		super.init();
		setStatus(0);
		// Read once here and used by processFile and splitAndTransfer for every file in the run.
		chunkratioStr=getRawConf().getResource("progress.bar.upload.option");
		List t=getTarget();
		// Only the first target is used as the upload URL; an empty or null target list makes init
		// fail.
		if (t!=null&&t.size()>0) {
			uploadurl=(String)t.get(0);
		}
		else {
			throw new ClientException("HTTP upload url is missing");
		}
	}
	public void begin() {
		setStatus(0);
		HashMap authenticationParameters=null;
		// With DYNAMICAUTH "true", the whole custom parameter map is handed to both authentication
		// setters; otherwise they get null.
		String dauth=(String)getCustomParameters().get(HTTPUploadTransfer.DYNAMICAUTH);
		if (dauth!=null&&dauth.equalsIgnoreCase("true")) {
			authenticationParameters=getCustomParameters();
		}
		setProxyAuthentication(authenticationParameters);
		setWWWAuthentication(authenticationParameters);
		// In threaded mode begin returns at once and run executes on a thread named HTTPUPLOAD;
		// otherwise begin blocks until the upload ends.
		if (isThreaded()) {
			new Thread(this,"HTTPUPLOAD").start();
		}
		else {
			log.info("Not threaded");
			run();
		}
	}
	public void run() {
		// Status goes from 0 (set in init and begin) to 1 while running and to 2 when run returns,
		// whatever the outcome.
		setStatus(1);
		cancelled=false;
		uploadedfiles=new ArrayList();
		ArrayList allowed=null;
		try {
			// If the source check throws, listeners get transferFailed, allowed stays null and
			// nothing is uploaded.
			allowed=getAllowedSourceFiles();
			Iterator it=getTransferListeners().iterator();
			while (it.hasNext()) {
				((TransferListener)it.next()).transferTriggered(allowed,1);
			}
		} catch(ClientException e) {
			log.debug(e);
			Iterator it=getTransferListeners().iterator();
			while (it.hasNext()) {
				((TransferListener)it.next()).transferFailed(e);
			}
			log.info("Upload failed - Files requirements");
		}
		// Uploading starts only if the check returned at least one file and cancel was not called
		// since the flag was reset.
		if(!cancelled&&allowed!=null&&allowed.size()>0) {	
			zip=null;
			processed=null;
			pfin=null;
			try {
				Iterator it;
				// A preprocessing filter may return a replacement list of paths; a null result
				// keeps the original sources.
				List ufiles=(List)executeFilter(getSource(),"preprocessing");
				if (ufiles!=null) {	
					getSource().clear();
					getSource().addAll(ufiles);
				}
				it=getSource().iterator();
				while (it.hasNext()&&!cancelled) {
					File file=new File((String)it.next());
					// The root dir is the parent path with its trailing separator, e.g.
					// /home/u/docs/ for /home/u/docs/a.txt; getRelativeFilename strips this
					// prefix.
					setRootDir(file.getAbsolutePath().substring(0,file.getAbsolutePath().length()-file.getName().length()));		
					if (file.isDirectory()) {
						// With zip-folder "true" a folder goes to process as one item so it can be
						// compressed; otherwise its files are uploaded one by one.
						if (getZipFolder()!=null&&getZipFolder().equalsIgnoreCase("true")) {
							process(file);
						}
						else {
							recurseProcess(file,0,getMaxDepth());
						}
					}
					else {
						process(file);
					}
				}	
				it=getTransferListeners().iterator();
				while (it.hasNext()) {
					((TransferListener)it.next()).transferDone(uploadedfiles);
				}
			} catch(ClientException e) {
				// After cancel, errors from the closed streams are not reported, since cancel
				// already told listeners transferCancelled.
				if(!cancelled) {
					Iterator it=getTransferListeners().iterator();
					while (it.hasNext()) {
						if(e instanceof ClientException) {
							((TransferListener)it.next()).transferFailed(e);
						}
						else {
							((TransferListener)it.next()).transferFailed(new ClientException(e));
						}
					}
					log.info("Upload failed");
				}
			}
			finally {
				// Runs on success and failure alike, so no temporary zip or filter output is left
				// behind.
				deleteTmpZip();
				
				if (processed!=null) {
					cleanFilter();
				}
				cleanFilter("preprocessing");
			}
		}
		setStatus(2);
	}
	protected void process(File file) throws ClientException {
		// Files rejected by isAllowed are skipped silently, with no listener event.
		if (!isAllowed(file)) { return ; }
		sfullfilename=file.getAbsolutePath();
		List ids=getFilterIDs();
		// Each filter's output is uploaded. In a "series" chain that output becomes the next
		// filter's input and is cleaned later by run; otherwise it is cleaned right away. When
		// filters return null, the unfiltered file is uploaded at most once.
		if (ids!=null&&ids.size()>0) {
        	String chain=getFilterChain();
        	boolean uploaded=false;
			Iterator itd=ids.iterator();
			while (itd.hasNext()) {
				String id=(String)itd.next();
				processed=(File)executeFilter(file,id);
				if (processed!=null) {
					processFile(processed);
        			if (chain!=null&&chain.equalsIgnoreCase("series")) {
        				file=processed;
        				continue;
        			}
        			cleanFilter(id);
        			processed=null;
				}
				else if (!uploaded) {
					processFile(file);
					uploaded=true;
				}
			}	        		
		}
		else {
			processFile(file);
		}
		// DELETEAFTERUPLOAD is honoured only when Conf.SAFE is false; in a series chain file now
		// points at the last filter output, so that is what gets deleted.
		if (!Conf.SAFE) {
			String param=(String)getCustomParameters().get(DELETEAFTERUPLOAD);		// true
			if (param!=null&&param.equalsIgnoreCase("true")) {
				file.delete();
			}
		}
		// Cleared so the next file does not inherit this file's names.
		rfilename=null;
		sfullfilename=null;
	}	
	protected void processFile(File file) throws ClientException {
		// Any zip-on-fly value other than "false" is taken as the compression mode given to
		// compress; a null result means the file is sent uncompressed.
		if (getZipOnFly()!=null&&!getZipOnFly().equalsIgnoreCase("false")) {
			zip=compress(file,getZipOnFly());
			if (zip!=null) {
				// A compressed copy that fails the size check is deleted and the file is skipped
				// without an error.
				if (!checkZipMaxSize(zip)) {
					deleteTmpZip();
					return ;
				}
				file=zip;
			}
		}
		if (getChunks(file)>1||(chunkratioStr!=null&&chunkratioStr.equalsIgnoreCase("chunkratio"))) {
			splitAndTransfer(file);
		}
		else {
			transferAndRetry(file,null);
		}
		deleteTmpZip();
	}
	private void deleteTmpZip() {
		if (zip!=null) {	
			log.debug("Deleting : "+zip.getAbsolutePath());
			zip.delete();
			zip=null;
		}
	}
	/**
	 * depth counts folders below the start folder. A maxDepth of -1 or less means unlimited; with
	 * maxDepth 1, files of the start folder and its direct subfolders are sent, and deeper folders
	 * are skipped.
	 */
	protected void recurseProcess(File folder,long depth,long maxDepth) throws ClientException {
		File file=null;
		File[] files=folder.listFiles();
		// A null listing (not readable) is handled like an empty folder; with EMPTYDIRECTORY
		// "true" the folder itself is sent through process.
		if (files!=null&&files.length>0) {
	    	for (int i=0;i<files.length;i++) {
	    		file=files[i];
		    	if (file.isDirectory()) {
		    		if (maxDepth>-1) {
		    			if ((depth+1)<=maxDepth) {
				    		recurseProcess(file,depth+1,maxDepth);
		    			}
		    		}
		    		else {
			    		recurseProcess(file,depth+1,maxDepth);
		    		}
		    	}
		    	else {
		    		process(file);
		    	}
		    }
		}
		else {	
			String param=(String)getCustomParameters().get(EMPTYDIRECTORY);		// true
			if (param!=null&&param.equalsIgnoreCase("true")) {
				process(folder);
			}
		}
	}		
	protected void splitAndTransfer(File infile) throws ClientException {
		long fl=infile.length();
		FileInputStream fis=null;
		File procFile=null;
		long chunkSize=getChunkSize();
		boolean onFly=false;
		// If a chunkmode property is present at all, chunks are not copied to disk; each request
		// sends a byte range of the original file, described by offset and size parameters.
		String onFlyProperty=getRawConf().getProperty("chunkmode");
		if (onFlyProperty!=null) {
			onFly=true;
		}
		try {
			// A positive max size is checked against the whole input before any chunk is sent.
			if(getMaxSize()>0&&fl>getMaxSize()) {
				throw new ClientException("max size exceeded",infile.getAbsolutePath());		
			}
			// Too small for splitting and not forced by "chunkratio", the file goes out in one
			// transfer.
			if (chunkSize>0&&(fl>chunkSize||(chunkratioStr!=null&&chunkratioStr.equalsIgnoreCase("chunkratio")))) {
				
				long chunks=getChunks(infile);
				long lastChunkSize=getLastChunkSize(infile);
				int k=0;
				
				String chunkBase=infile.getName();
				String altChunkBase=null;
				long chunkBaseSize=infile.length();
				
				Iterator it=getSplitListeners().iterator();
				while (it.hasNext()) {
					((SplitListener)it.next()).splitTriggered(infile,fl,chunkSize,chunks,chunkBase);
				}
				log.info("Split triggered");
				
				byte [] buffer=new byte[BUFFERSIZE];
				long dataChunk=0;
				int read=0;
				long offset=0;
				if (!onFly) {
					fis=new FileInputStream(infile);
				}
				// k is the 1-based chunk number sent as CHUNKID; in range mode it may be moved by
				// the server's reported offset.
				while(k<chunks) {
					k++;
					// In on-fly mode the loop ends once the offset passes the file end, which can
					// happen earlier than chunks when the server already holds data.
					if (onFly&&offset>=chunkBaseSize) {
						break;
					}
					it=getSplitListeners().iterator();
					while (it.hasNext()) {
						// The last chunk is announced with lastChunkSize, the others with the full
						// chunk size.
						if (k<chunks) {
							((SplitListener)it.next()).splitStarted(k,chunkSize);
						}
						else {
							((SplitListener)it.next()).splitStarted(k,lastChunkSize);
						}
					}
					log.info("Split started "+k+"/"+chunks);
					if (!onFly) {
						// CHUNKEXTENSION is a MessageFormat pattern with {0} as the chunk number,
						// e.g. "part{0}" gives a.zip.part3 for chunk 3; without it the name is
						// a.zip.3.
						String custom=(String)getCustomParameters().get(CHUNKEXTENSION);
						String suffix=null;
						if (custom!=null) {
							suffix=MessageFormat.format(custom,String.valueOf(k));
						}
						else {
							suffix=String.valueOf(k);
						}
						String tmpFolder=getTmpFolder();
						if (tmpFolder!=null) {
							procFile=new File(tmpFolder+"/"+infile.getName()+"."+suffix);
						}
						else {
							procFile=new File(infile.getAbsolutePath()+"."+suffix);			
						}
						fout=new FileOutputStream(procFile);	
						// read from the previous pass is added before the next read, and the last
						// read is trimmed so each part holds at most chunkSize bytes. With a
						// 4096-byte buffer and chunkSize 10000, reads are 4096, 4096 and 1808,
						// then a zero-length read ends the loop.
						while(dataChunk<chunkSize) {
							dataChunk+=read;
							int l=buffer.length;
							if ((dataChunk+l)>chunkSize) {
								read=fis.read(buffer,0,(int)(chunkSize-dataChunk));
							}
							else {
								read=fis.read(buffer);
							}
							if (read<=0) {
								break;
							}
							fout.write(buffer,0,read);
							it=getSplitListeners().iterator();
							while (it.hasNext()) {
								((SplitListener)it.next()).dataSplit(read);
							}
						}
						fout.close();
						fout=null;
					}
					else {
						// The final range is cut to what remains, e.g. file 25000, chunkSize
						// 10000, offset 20000 gives 5000; chunkSize keeps that value afterwards.
						if (offset+chunkSize>fl) {
							chunkSize=fl-offset;
						}
						it=getSplitListeners().iterator();	
						while (it.hasNext()) {
							((SplitListener)it.next()).dataSplit(chunkSize);
						}
					}
					it=getSplitListeners().iterator();
					while (it.hasNext()) {
						((SplitListener)it.next()).splitCompleted(k);
					}
					log.info("Split completed "+k+"/"+chunks);
					// Reset so the copy loop for the next chunk starts counting from zero.
					dataChunk=0;
					read=0;
					HashMap params=new HashMap();
					params.put(CHUNKID,String.valueOf(k));
					params.put(CHUNKAMOUNT,String.valueOf(chunks));
					params.put(CHUNKBASE,chunkBase);
					params.put(CHUNKBASESIZE,String.valueOf(chunkBaseSize));
					if (!onFly) {			
						// Each temporary chunk is deleted as soon as its upload finishes, so at
						// most one exists at a time.
						transferAndRetry(procFile,params);
						procFile.delete();
						procFile=null;
					}
					else {
						// In range mode the server places data by byte range, so chunk id, count
						// and base name are dropped, and a remote name chosen by transfer for an
						// earlier chunk is passed on.
						if (onFlyProperty.equalsIgnoreCase("onflyrange")) {
							params.remove(String.valueOf(CHUNKID));
							params.remove(String.valueOf(CHUNKAMOUNT));
							params.remove(String.valueOf(CHUNKBASE));
							if (altChunkBase!=null) {	
								params.put(ALTCHUNKBASE,altChunkBase);
							}
						}
						params.put(CHUNKONFLY,onFlyProperty);
						params.put(CHUNKONFLYOFFSET,String.valueOf(offset));
						params.put(CHUNKONFLYSIZE,String.valueOf(chunkSize));
						// params is shared with transfer, which may write back CHUNKACTION,
						// ALTCHUNKBASE and a new CHUNKONFLYOFFSET.
						transferAndRetry(infile,params);
						String action=(String)params.get(CHUNKACTION);
						// "stop" is set by transfer when no free remote name is left, so the
						// remaining chunks are not sent.
						if (action!=null&&action.equalsIgnoreCase("stop")) {	
							break;
						}
						altChunkBase=(String)params.get(ALTCHUNKBASE);
						// the transfer may move the offset when the server already holds more data
						long newOffset=getLong((String)params.get(CHUNKONFLYOFFSET));
						// If transfer moved the offset, k becomes the count of whole chunks before
						// it, e.g. newOffset 25000 with chunkSize 10000 gives (25000-5000)/10000 =
						// 2, so the next pass is chunk 3.
						if (newOffset!=offset) {
							k=(int)((newOffset-((int)newOffset%chunkSize))/chunkSize);
							offset=newOffset;
						}
						else {
							offset=offset+chunkSize;
						}
					}
				}
				if (!onFly) {
					fis.close();
					fis=null;
				}
			}
			else {
				transferAndRetry(infile,null);
			}
		} catch (Exception e) {
			log.error(e);
			if (e instanceof ClientException) {
				throw (ClientException)e;
			}
			throw new ClientException(e);
		}
		finally {
			try {
				if(fis!=null) {
					fis.close();
				}
			}catch(IOException e){log.error(e);}
			try {
				if(fout!=null) {
					fout.close();
				}
			}catch(IOException e){log.error(e);}
			if (procFile!=null) {
				procFile.delete();
			}
		}
	}
	protected void transferAndRetry(File file,HashMap params) throws ClientException {
		// A positive retry count allows retry+1 attempts, e.g. 2 gives three, and the exception of
		// the last one is thrown. A zero or negative count means a single attempt.
		if (getRetry()>0) {
			int retry=0;
			boolean done=false;
			while (!done&&retry<=getRetry()) {
				try {
					transfer(file,params);
					done=true;
				} catch (ClientException e) {
					retry++;
					// Once cancelled, the first failure is thrown at once, with no further
					// attempts.
					if(cancelled||retry>getRetry()) {
						throw e;
					}
					log.info("Attempt "+retry+"/"+getRetry());
					String errorHeader=(String)getCustomParameters().get(ERRORHEADER);		// header
					String retryOnErrorHeader=(String)getCustomParameters().get(RETRYERRORHEADER);		// false
					// When an error header is configured and retryonerrorheader is "false", server
					// errors are not retried.
					if ((errorHeader!=null&&retryOnErrorHeader!=null&&retryOnErrorHeader.equalsIgnoreCase("false"))) {
						throw e;
					}
					try {
						if (getRetryDelay()>0) {
							// The retry delay is in seconds; an interrupted sleep is only logged
							// and the next attempt still runs.
							Thread.sleep(getRetryDelay()*1000);
						}						
					} catch (InterruptedException e1) {
						log.error(e1);
					}
				}
			}
		}
		else {
			transfer(file,params);
		}	
	}
	protected void transfer(File file,HashMap params) throws ClientException {
		Method method=null;
		int status=-1;
		byte[] responseBody=null;
		try {
    		String deprecatedUrl=(String)getCustomParameters().get(DEPRECATEDURL);
    		// A DEPRECATEDURL value starting with "http" replaces uploadurl for this call and all
    		// later ones; the URL object is built only to check the syntax.
    		if (deprecatedUrl!=null&&deprecatedUrl.startsWith("http")) {
    			uploadurl=deprecatedUrl;
    		}
			new URL(uploadurl);
    	} catch (MalformedURLException e) {
    		log.error(e);
    		throw new ClientException(e);
    	}
    	long rangeOffset=-1;		
    	long rangeLength=-1;
    	Iterator it=getTransferListeners().iterator();
    	while (it.hasNext()) {
    		TransferListener listener=(TransferListener)it.next();
    		// Only regular files announce transferStarted; in on-fly mode the size given is the
    		// chunk's size, not the file's.
    		if (file.isFile()) {
    			long size=file.length();
    			if (params!=null&&params.get(CHUNKONFLY)!=null) {
    				size=getLong((String)params.get(CHUNKONFLYSIZE));
    			}
    			listener.transferStarted(file,size);
    		}
    	}   	    	
	   	super.authenticate();
		String rname=file.getName();
		// The remote name is the local name, passed through the template with index 0 when a
		// template is set.
		if (getTemplate()!=null) {
			rname=rename(rname,getTemplate(),0);
		}      	
		String filename=rname;
		String onFlyMode=null;
		// In on-fly modes other than range, the remote name gets the same chunk suffix rule as
		// temporary chunk files, and CHUNKBASE follows the template name. In range mode a name
		// chosen earlier to avoid overwriting is reused when overwrite and resume are both set.
		if (params!=null&&(onFlyMode=(String)params.get(CHUNKONFLY))!=null) {
		   if (!onFlyMode.equalsIgnoreCase("onflyrange")) {
				if (params.get(CHUNKBASE)!=null&&getTemplate()!=null) {
					params.put(CHUNKBASE,rname);
				}    		
			    String custom=(String)getCustomParameters().get(CHUNKEXTENSION);
				String lsuffix=null;
				if (custom!=null) {
					lsuffix=MessageFormat.format(custom,(String)params.get(CHUNKID));
				}
				else {
					lsuffix=(String)params.get(CHUNKID);
				}
				filename+="."+lsuffix;
	    	}
	    	else {
				String altFileName=(String)params.get(ALTCHUNKBASE);
				if (altFileName!=null&&getOverwrite()!=null&&getResume()!=null) {
					filename=altFileName;
				}				
	    	}
		}
		// Resume asks the server, via headInfo, what it holds under the remote name. "md5" or
		// "crc" also requests a checksum, and "true" asks for the size only.
		if (getResume()!=null&&!getResume().equalsIgnoreCase("false")) {		// resume
			String checksumAlgo=null;
			String challenge="filename";
			HashMap resumeParams=new HashMap();
			resumeParams.put(challenge,filename);
			if (getResume().equalsIgnoreCase("md5")) {
				checksumAlgo="md5";
			}
			else if (getResume().equalsIgnoreCase("crc")) {
				checksumAlgo="crc";
			}
			else if (getResume().equalsIgnoreCase("true")) {
				checksumAlgo=null;
			}
			if (checksumAlgo!=null) {
				resumeParams.put("checksum",checksumAlgo);
			}

			String relname=(String)getCustomParameters().get(RELATIVEFILENAME);
			if (relname!=null&&relname.equalsIgnoreCase("true")) {
				String relativeFilename=getRelativeFilename(file,filename);
				resumeParams.put(RELATIVEFILENAME,relativeFilename);
			}   	
			String time=(String)getCustomParameters().get(FILETIMESTAMP);
			if (time!=null&&time.equalsIgnoreCase("true")) {
				String locallastmodified=String.valueOf(file.lastModified());
				resumeParams.put(FILETIMESTAMP,locallastmodified);
			}
			String account=(String)getCustomParameters().get(ACCOUNT);
			if (account!=null) {
				resumeParams.put(ACCOUNT,account);
			} 
			if (file.isDirectory()) {
				resumeParams.put("directory","true");
			}
			String hParam=(String)getCustomParameters().get(HEADEXTRAPARAMETERS);
			if (hParam!=null&&hParam.equalsIgnoreCase("true")) {
				resumeParams.putAll(getCustomParameters());
			}
			Map info=headInfo(uploadurl,resumeParams,false);
			String lengthStr=(String)info.get("size");
			// A known remote size smaller than the local file becomes the resume offset. A
			// checksum mismatch for that prefix sets it back to -1, so the whole file is sent.
			if (lengthStr!=null&&(rangeLength=getLong(lengthStr))>=0) {
				if (rangeLength<file.length()) {
					rangeOffset=rangeLength;
					if (checksumAlgo!=null) {
						String remoteChecksum=(String)info.get("checksum");
						if (remoteChecksum!=null&&!remoteChecksum.equals("")) {
							if (checksumAlgo.equalsIgnoreCase("crc")) {
								long sizecrc=getLong(remoteChecksum);
								long localcrc=getCRC32(file,rangeOffset);
								log.debug("CRC32 : Remote="+sizecrc+" Local="+localcrc+" ResumeOffset="+rangeOffset);
								if (sizecrc!=localcrc) {
									rangeOffset=-1;				
								}							
							}
							else if (checksumAlgo.equalsIgnoreCase("md5")) {
								String sizemd5=remoteChecksum;
								String localmd5=hexDump(getMD5(file,rangeOffset)).toLowerCase();
								log.debug("MD5 : Remote="+sizemd5+" Local="+localmd5+" ResumeOffset="+rangeOffset);
								if (!sizemd5.equals(localmd5)) {
									rangeOffset=-1;				
								}							
							}
						}
					}
				}
    			// In range mode, when the server already holds more than this chunk's start plus
    			// one byte, nothing is sent: the server size is returned as the new offset, e.g.
    			// offset 10000 and 25000 held gives 25000, and splitAndTransfer skips ahead.
    			if (onFlyMode!=null&&onFlyMode.equalsIgnoreCase("onflyrange")) {
					if (rangeOffset>0&&rangeLength>(getLong((String)params.get(CHUNKONFLYOFFSET))+1)) {
						params.put(CHUNKONFLYOFFSET,String.valueOf(rangeLength));
						return ;
					}
    			}
	    	}
			else {
				// -404 marks a file that is missing on the server
				rangeLength=-404;
			}
		}
		// With overwrite not "true", no resume offset and the file not known to be missing, the
		// loop tries renamed names until the server reports no size for one. A size already known
		// from resume skips the first query.
		if (getOverwrite()!=null&&!getOverwrite().equalsIgnoreCase("true")&&rangeOffset==-1&&rangeLength!=-404) {
			// look for a free remote name while the current one already exists
			int exist=1;
			HashMap existParams=new HashMap();
			while(true) {	
				String lengthStr=null;
				if (rangeLength<0) {
					existParams.put("filename",filename);
					String relname=(String)getCustomParameters().get(RELATIVEFILENAME);
					if (relname!=null&&relname.equalsIgnoreCase("true")) {
						String relativeFilename=getRelativeFilename(file,filename);
						existParams.put(RELATIVEFILENAME,relativeFilename);
					}  
					String time=(String)getCustomParameters().get(FILETIMESTAMP);
					if (time!=null&&time.equalsIgnoreCase("true")) {
						String locallastmodified=String.valueOf(file.lastModified());
						existParams.put(FILETIMESTAMP,locallastmodified);
					}  
					String account=(String)getCustomParameters().get(ACCOUNT);
					if (account!=null) {
						existParams.put(ACCOUNT,account);
					}  	
					if (file.isDirectory()) {
						existParams.put("directory","true");
					}			
					String hParam=(String)getCustomParameters().get(HEADEXTRAPARAMETERS);
					if (hParam!=null&&hParam.equalsIgnoreCase("true")) {
						existParams.putAll(getCustomParameters());
					}
					Map info=headInfo(uploadurl,existParams,false);
					lengthStr=(String)info.get("size");	
				}
				if ((lengthStr==null||getLong(lengthStr)<0)&&rangeLength<0) {
					break;
				}
				// Names always derive from rname with a growing counter. A null result means no
				// name is left, so the upload is skipped and chunked loops are told to stop.
				filename=rename(rname,getTemplate(),exist);
				if (filename==null) {
	    			if (onFlyMode!=null&&params!=null) {
	    				params.put(CHUNKACTION,"stop");
	    			}
					return ;
				}
				else {
					exist++;
					// Reset so the next pass queries the server about the new name.
					rangeLength=-1;
	    			if (onFlyMode!=null&&params!=null&&onFlyMode.equalsIgnoreCase("onflyrange")) {
						params.put(ALTCHUNKBASE,filename);
	    			}
				}
			}
		}
		ArrayList parts=new ArrayList();
		String methodName=null;
		if (getCustomParameters()!=null) {
			methodName=(String)getCustomParameters().get(HTTPMETHOD);
		}
    	// For PUT the target is uploadurl plus folder prefix and remote name when the URL ends
    	// with "/"; otherwise uploadurl is used as given.
    	if (methodName!=null&&methodName.equalsIgnoreCase("put")) {
    		String remoteUrlStr=uploadurl;
    		String headerPrefix="";
    		String mkcolStr=(String)getCustomParameters().get(MKCOL);
    		// With MKCOL, a relative name longer than the file name means the file sits in a
    		// subfolder. Its prefix, with separators turned to '/', is probed on the server.
    		if (mkcolStr!=null&&mkcolStr.equalsIgnoreCase("true")) {
    			String relativeFilename=getRelativeFilename(file,filename);
				if (relativeFilename.length()>filename.length()) {
					headerPrefix=relativeFilename.substring(0,relativeFilename.length()-filename.length());
					headerPrefix=headerPrefix.replace(File.separatorChar,'/');	
					String tmpUrl=remoteUrlStr;
					if (remoteUrlStr.endsWith("/")) {
						tmpUrl+=headerPrefix;	
					}
					try {
    					URL remote=new URL(tmpUrl);
    					tmpUrl=remote.getProtocol()+"://"+remote.getHost();
    					if (remote.getPort()!=-1) {
    						tmpUrl+=":"+remote.getPort();
    					}
    					// The path is form-URL-encoded, then "%2F" is turned back into "/" so
    					// slashes stay path separators while other characters are escaped.
    					tmpUrl+=HttpUtil.formURLEncode(remote.getPath(),getEncoding()).replaceAll("%2F","/");
    					if (remote.getQuery()!=null) {
    						tmpUrl+="?"+remote.getQuery();
    					}	
    				} catch (Exception e) {
    					log.error(e);
    				}
					// create the remote folder when it does not exist yet
					Map result=headInfo(tmpUrl,null,false);
					// The probe's HTTP status comes back in the result map under STATUSCODEKEY.
					int status2=(int)getLong((String)result.get(HTTPTransfer.STATUSCODEKEY));
					if (status2==404) {
						result=headInfo(tmpUrl,null,true);
					}					
				}
    		}
			if (remoteUrlStr.endsWith("/")) {
				remoteUrlStr+=headerPrefix+filename;
			}    		
    		try {
    			URL remote=new URL(remoteUrlStr);
    			remoteUrlStr=remote.getProtocol()+"://"+remote.getHost();
    			if (remote.getPort()!=-1) {
    				remoteUrlStr+=":"+remote.getPort();	
    			}
    			remoteUrlStr+=HttpUtil.formURLEncode(remote.getPath(),getEncoding()).replaceAll("%2F","/");
    			if (remote.getQuery()!=null) {
    				remoteUrlStr+="?"+remote.getQuery();
    			}	
			}catch (Exception e) {
				log.error(e);
			}
			// On an encoding error the URL string is used as far as it was rebuilt.
			method=new PutMethod(remoteUrlStr);
			log.info("Upload (PUT) started : "+file.getAbsolutePath()+" ("+remoteUrlStr+")");
		}
		else if (methodName!=null&&methodName.equalsIgnoreCase("none")) {
			log.info("Upload (NONE) started : "+file.getAbsolutePath());
		}
		else {
			method=new MultipartPostMethod(uploadurl);
			log.info("Upload (POST) started : "+file.getAbsolutePath());
		}
		String errorHeader=null;
		if (getCustomParameters()!=null) {
			// Each custom parameter goes out as a form field for POST or a header for PUT. The
			// error header entry is only remembered for reading error responses. Some "true"
			// switches are swapped for computed values first.
			Iterator iter=getCustomParameters().keySet().iterator();
			while (iter.hasNext()) {	// overwrite file attribute
	    		String key=(String)iter.next();
	    		String value=(String)getCustomParameters().get(key);
	    		log.debug(key);
	    		if (key.equalsIgnoreCase(ERRORHEADER)) {
	    			errorHeader=value;
	    			continue;
	    		}
	    		if (key.equalsIgnoreCase(RELATIVEFILENAME)&&value.equalsIgnoreCase("true")) {
					String relativeFilename=getRelativeFilename(file,filename);
					value=relativeFilename;
					rfilename=relativeFilename;
	    		}
	    		if (key.equalsIgnoreCase(FULLFILENAME)&&value.equalsIgnoreCase("true")) {
	    			value=file.getAbsolutePath();
	    			int index=value.lastIndexOf(File.separator);
	    			if (index>-1) {
		    			value=value.substring(0,index+1)+filename;
	    			}
	    			else {
	    				value=filename;
	    			}
	    		}
	    		if (key.equalsIgnoreCase(SELECTEDFULLFILENAME)&&(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("initial"))) {
					value=sfullfilename;
	    		}	    		
	    		if (key.equalsIgnoreCase(EMPTYDIRECTORY)&&value.equalsIgnoreCase("true")) {
	    			if (file.isDirectory()) {
		    			value=getRelativeFilename(file,filename);
	    			}
	    		}
	    		if (key.equalsIgnoreCase(FILETIMESTAMP)&&value.equalsIgnoreCase("true")) {
	    			value=String.valueOf(file.lastModified());
	    		}
	    		if (method!=null&&method instanceof MultipartPostMethod) {
	    			parts.add(new StringPart(key,value,getEncoding()));
	    		}
	    		else if (method!=null&&method instanceof PutMethod) {
	    			method.setRequestHeader(key,value);
	    		}
	    	}
		}
    	// Chunk parameters are added after the custom ones, as separate fields or headers.
    	if (params!=null) {	// overwrite file attribute
    		Iterator iter=params.keySet().iterator();
    		while (iter.hasNext()) {
	    		String key=(String)iter.next();
	    		String value=(String)params.get(key);
	    		if (method!=null&&method instanceof MultipartPostMethod) {
	    			parts.add(new StringPart(key,value,getEncoding()));
	    		}
	    		else if (method!=null&&method instanceof PutMethod) {
	    			method.setRequestHeader(key,value);
	    		}
	    	}
    	}
		// A "crc" or "md5" checksum property adds a checksum header for the whole file.
		String checksum=getRawConf().getProperty("checksum");		// md5
    	if (checksum!=null) {	
    		String sizecrcmd5=null;
    		if (checksum.equalsIgnoreCase("crc")) { 		
				sizecrcmd5=String.valueOf(getCRC32(file,-1));
    		}
    		else if (checksum.equalsIgnoreCase("md5")) {
				sizecrcmd5=hexDump(getMD5(file,-1)).toLowerCase();
    		}
    		if (sizecrcmd5!=null&&sizecrcmd5.length()>0) {
    			method.setRequestHeader("checksum",sizecrcmd5);
    		}
    	}
    	try {
    		String contenttype=this.getCustomFilenameMap().getContentTypeFor(file.getName());
    		// The resume offset, or -1 for none, is handed to the parent class before the request
    		// is sent.
    		super.setResumeOffset(rangeOffset);
    		if (methodName!=null&&methodName.equalsIgnoreCase("put")) {
    			if (contenttype!=null) {
    				method.setRequestHeader("Content-Type",contenttype);
    			}
    			method.setRequestHeader("filename",filename);   
    			
    			long putLength=file.length();
    			if (file.isFile()) {
    				pfin=new FileInputStream(file);
    				TriggeredInputStream ptfin=getRawConf().getTriggeredInputStream(pfin,getTransferListeners());	
	    			// On resume the body skips the bytes already held, e.g. offset 400 of a
	    			// 1000-byte file sends "bytes 400-999/1000" with a 600-byte body.
	    			if (rangeOffset>0&&rangeOffset<file.length()) {			// resume
			    		method.setRequestHeader("Content-Range","bytes "+rangeOffset+"-"+(file.length()-1)+"/"+file.length());
	    				ptfin.skip(rangeOffset);
	    				putLength-=rangeOffset;
			    	}
	    			((PutMethod)method).setRequestBody(ptfin);
    			}
    			((PutMethod)method).setBodyLength(putLength);
    			method.setRequestHeader("Content-Length",String.valueOf(putLength));
    		}
    		else if (methodName==null||!methodName.equalsIgnoreCase("none")) {
		    	if (file.isFile()) {
		    		String range=null;
		    		long rangeSize=-1;
		    		if (rangeOffset>0&&rangeOffset<file.length()) {	   // resume
		    			range="bytes "+rangeOffset+"-"+(file.length()-1)+"/"+file.length();
		    		}
					String valueStr=null;

					if (params!=null&&(valueStr=(String)params.get(CHUNKONFLY))!=null) {
						if (valueStr.equalsIgnoreCase("onflyrange")) {
							if (rangeOffset<0) {
								rangeOffset=getLong((String)params.get(CHUNKONFLYOFFSET));
							}
							rangeSize=getLong((String)params.get(CHUNKONFLYSIZE));
							range="bytes "+rangeOffset+"-"+(rangeOffset+rangeSize-1)+"/"+file.length();
						}
						else {
							rangeOffset=getLong((String)params.get(CHUNKONFLYOFFSET));
							rangeSize=getLong((String)params.get(CHUNKONFLYSIZE));
							range=null;
						}
					}										
			    	if (range!=null) {
			    		method.setRequestHeader("Content-Range",range);
			    	}
		    		source=new CustomFilePartSource(file,getTransferListeners(),filename,rangeOffset,rangeSize,getRawConf());
	    			// The file part is named by getParamFile and is kept in param so cancel can
	    			// close it.
	    			param=new CustomFilePart(getParamFile(),source,contenttype,getEncoding());
	    			parts.add(param);
			    }
    		}
    		if (method!=null) {
				if (parts!=null&&parts.size()>0&&method instanceof MultipartPostMethod) {
		    		Part[] p=new Part[parts.size()];
		    		parts.toArray(p);
		    		for (int i=0;i<p.length;i++) {
		    			((MultipartPostMethod)method).addPart(p[i]);
		    		} 
				}
    			status=getClient().executeMethod(method);
	    	}
			// The PUT input is closed once the request has run.
			if (pfin!=null) {
	    		pfin.close();
	    		pfin=null;
			}
    	} catch(IOException e) {
    		log.error(e);
    		throw new ClientException(e);
    	}
		log.info("Upload Status code = "+status);
		// Only 200, 201 and 204 count as success. Anything else releases the connection and fails
		// with the error header's value if present, or else the status line.
		if ((method!=null&&(status!=200&&status!=201&&status!=204))) {
			if (errorHeader!=null) {
				Header h=method.getResponseHeader(errorHeader);
				if (h!=null) {
					String responseError=h.getValue();
					method.releaseConnection();
					throw new ClientException("server error",responseError);
				}
				else {
					String responseError=method.getStatusLine().toString();
					method.releaseConnection();
					throw new ClientException("server error",responseError);
				}
			}
			else {
				String responseError=method.getStatusLine().toString();	// if header is missing
				method.releaseConnection();
				throw new ClientException("server error",responseError);	
			}
		}
		if (method!=null) {
			try {
		    	// No body is read for 204, so listeners get null then.
		    	if (status!=204)	{
					responseBody=method.getResponseBody();
				}
			} finally {
		 		method.releaseConnection();
			}
		}
		// The reported File is the transferred file for "true", the original selection for
		// "initial", or otherwise the local folder joined with the remote name. Directories report
		// nothing in that last case.
		String selectedfullfilename=(String)getCustomParameters().get(SELECTEDFULLFILENAME);
   		if (selectedfullfilename!=null&&(selectedfullfilename.equalsIgnoreCase("true")||selectedfullfilename.equalsIgnoreCase("initial"))) {
    		log.debug("selectedfullfilename : "+selectedfullfilename);	
    		if (selectedfullfilename.equalsIgnoreCase("initial")) {
	    		if (sfullfilename!=null) {
					file=new File(sfullfilename);
		    	}
    		}
    	}
    	else {
			if (file.isFile()) {
				if (file.getParent().endsWith(File.separator)) {
					file=new File(file.getParent()+filename);
				}
				else {
					file=new File(file.getParent()+File.separator+filename);
				}
    		}
			else {
				file=null;
			}
    	}		    	
		String notifyrelativefilename=(String)getCustomParameters().get(NOTIFYRELATIVEFILENAME);
   		// With NOTIFYRELATIVEFILENAME only the relative name is recorded, and nothing at all if
   		// none was computed.
   		if (notifyrelativefilename!=null&&(notifyrelativefilename.equalsIgnoreCase("true")||notifyrelativefilename.equalsIgnoreCase("full"))) {
    		log.debug("notifyrelativefilename : "+rfilename);	
    		if (rfilename!=null) {
				uploadedfiles.add(new File(rfilename));
    		}
    	}
    	else {
    		if (file!=null) {
	    		// With a chunk size set, a File is recorded at most once, since several chunk
	    		// requests can resolve to the same name.
	    		if (getChunkSize()>0) {
	    			if (!uploadedfiles.contains(file)) {
						uploadedfiles.add(file);
	    			}
	    		}
	    		else {
					uploadedfiles.add(file);
	    		}
    		}
    	}
   		// "oncompleted" gives listeners the original selection while the uploaded list keeps the
   		// transferred file.
   		if (selectedfullfilename!=null&&selectedfullfilename.equalsIgnoreCase("oncompleted")) {
    		if (sfullfilename!=null) {
				file=new File(sfullfilename);
	    	}
    	}
    	it=getTransferListeners().iterator();
    	while (it.hasNext()) {
    		TransferListener listener=(TransferListener)it.next();
    		if (file!=null) {
    			listener.transferCompleted(file,responseBody);
    		}
    	}
    	log.info("Upload completed");
	}
	public void cancel() {
		try {
			// The flag is set first so run and the retry loop stop. Closing the open streams makes
			// any read or write in progress fail, and run then does not report that failure.
			cancelled=true;
			if (param!=null) {
				param.close();
			}
			if (pfin!=null) {
				pfin.close();
			}
			if (fout!=null) {
				fout.close();
			}			
		} catch(IOException e) {
			log.debug(e);
		}
		Iterator it=getTransferListeners().iterator();
		while (it.hasNext()) {
			((TransferListener)it.next()).transferCancelled();
		}
		log.info("Upload Cancelled");
	}
	public boolean isCancelled() {
		return cancelled;
	}
	protected String getRelativeFilename(File file,String filename) {
		// Requires the file path to start with the root dir set in run. The last component becomes
		// the remote name, e.g. root /home/u/ and /home/u/docs/a.txt with a_1.txt give
		// docs/a_1.txt.
		String relativeFilename=file.getAbsolutePath().substring(getRootDir().length(),file.getAbsolutePath().length());
		int index=relativeFilename.lastIndexOf(File.separator);
		if (index>-1) {
			relativeFilename=relativeFilename.substring(0,index+1)+filename;
			// With template scope "path", each parent folder up to the root is renamed through the
			// template too, and the relative path is rebuilt from those names.
			if (getTemplate()!=null&&getTemplateScope()!=null&&getTemplateScope().equalsIgnoreCase("path")) {
				File parentFile=file.getParentFile();
				if (parentFile!=null) {
					File rootDir=new File(getRootDir());
					relativeFilename="";
					while(parentFile!=null&&!parentFile.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
						String name=rename(parentFile.getName(),getTemplate(),0);
						relativeFilename=name+File.separator+relativeFilename;
						parentFile=parentFile.getParentFile();
					}
					relativeFilename+=filename;
				}
			}
		}
		else {
			relativeFilename=filename;
		}
		return relativeFilename;
	}
	/**
	 * Uploads are started through begin; this entry point always fails.
	 */
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}
	public String getUploadurl() {
		return uploadurl;
	}
	public void setUploadurl(String uploadurl) {
		this.uploadurl=uploadurl;
	}
	public HashMap getParameters(String type) {
		// "dynamic" returns the custom parameter map itself; any other type, including null,
		// defers to the parent with null.
		if (type!=null&&type.equalsIgnoreCase("dynamic")) {
			return getCustomParameters();
		}
		return super.getParameters(null);
	}
}
