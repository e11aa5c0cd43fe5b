/*
 * Supplies a file, or a window of it, to a file part. getLength reports how many bytes will be
 * sent. createInputStream opens a new stream on each call, wrapped so the given listeners see the
 * data, capped at maxlength and skipped forward to the offset. A null file is allowed and acts as
 * an empty source.
 */
package zalderex.transfer.client.http.builtin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

/**
 * Custom file part source
 * 
 */
public class CustomFilePartSource implements PartSource {
	
	/**
	 * This static switch is shared by all sources: when it is true, every source reports its
	 * absolute path as its file name.
	 */
	public static boolean FULLNAME = false;

	/** File part file. */
	private File file = null;

	private String fileName = null;
	private String altfileName = null;
	private String fullName = null;
	private List listeners = null;
	private InputStream in = null;
	private long offset = -1;
	private long maxlength = -1;
	private Conf conf = null;

	/**
	 * create file part source
	 */
	public CustomFilePartSource(File file,List listeners, String altfileName,long offset,long maxlength,Conf conf) throws FileNotFoundException {
		in = null;
		this.file = file;
		this.listeners = listeners;
		this.conf = conf;
				
		// Non-files and unreadable files are rejected; with a null file the names stay null and
		// offset and maxlength stay -1.
		if (this.file != null) {
			if (!file.isFile()) {
				throw new FileNotFoundException("Not a file");
			}
			if (!file.canRead()) {
				throw new FileNotFoundException("File is not readable.");
			}
			this.fileName = file.getName();
			this.fullName = file.getAbsolutePath();
			this.altfileName = altfileName;
			
			this.offset = offset;
			this.maxlength = maxlength;
		}
	}
	
	/**
	 * create file part source
	 */
	public CustomFilePartSource(File file,List listeners, String altfileName, long offset) throws FileNotFoundException {
		// The shorter constructors pass -1 for offset and maxlength, meaning none, and no Conf.
		this(file,listeners,altfileName,offset,-1,null);
	}

	/**
	 * create file part source
	 */
	public CustomFilePartSource(File file,List listeners, String altfileName) throws FileNotFoundException {
		this(file,listeners,altfileName,-1);
	}
	
	public CustomFilePartSource(File file,List listeners) throws FileNotFoundException {
		this(file,listeners,null);
	}

	/**
	 * create file part source
	 */
	public CustomFilePartSource(String fileName, File file) throws FileNotFoundException {
		this(file,null);

		if (fileName != null) {
			this.fileName = fileName;
		}
	}

	/**
	 * get length
	 */
	public long getLength() {
		if (this.file != null) {
			
			long length = this.file.length();
			
			// Offset and cap apply in turn: a 1000-byte file with offset 200 and maxlength 500
			// gives 800, then 500. An offset of 1000 or more is ignored, which gives 1000.
			if (offset>0 && offset<length) length = length - offset;
			
			// check maxlength
			if (maxlength>0 && length>maxlength) {
				length = maxlength;
			}
			
			return length;
		} else {
			return 0;
		}
	}

	public String getFileName() {
		if (FULLNAME){
			return (this.fullName == null) ? "noname" : this.fullName;
		} else {
			// Without FULLNAME, the alternative name takes priority over the file's own name.
			if (this.altfileName!=null) return this.altfileName;
			else return (this.fileName == null) ? "noname" : this.fileName;
		}

	}

	/**
	 * Create the input stream of the file, positioned at the offset
	 * 
	 * @return input stream
	 */
	
	public InputStream createInputStream() throws IOException {
		if (this.file != null){
			
			// wrap the file stream so listeners are notified
			if (conf!=null)
				in = conf.getTriggeredInputStream(new FileInputStream(this.file), this.listeners);
			else in = new TriggeredInputStream(new FileInputStream(this.file), this.listeners);
			
			((TriggeredInputStream)in).setMaxlength(this.maxlength);
			
			// This uses the same offset rule as getLength, so the stream and the reported length
			// agree.
			if (offset>0 && offset < this.file.length()) {
				in.skip(offset);
			}		
			
			return in;

		} else {
			in = new ByteArrayInputStream(new byte[] {});
			return in;
		}
	}
	
	/**
	 * Closes only the stream from the latest createInputStream call.
	 */
	public void close() throws IOException  {
		if (in!=null) in.close();
	}
	

}
