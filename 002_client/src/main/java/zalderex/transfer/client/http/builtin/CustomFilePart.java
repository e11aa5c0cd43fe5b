/*
 * Writes one multipart file part: the disposition header names the form field and, when the source
 * has one, the file, and the body is copied from the PartSource's stream in BUFFERSIZE chunks. The
 * output stream is kept in a volatile field so that close() from another thread can close it and
 * null it; the copy loop then stops with "Stream closed" before writing its next chunk.
 */
package zalderex.transfer.client.http.builtin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CustomFilePart sends a file part read from a PartSource.
 * Closing it stops the data transfer.
 * 
 */
public class CustomFilePart extends Part {

	 /** Buffer size used to copy file data. */
    public static int BUFFERSIZE = 4096;
	
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";

    /** Default charset of file attachments. */
    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    /** Default transfer encoding of file attachments. */
    public static final String DEFAULT_TRANSFER_ENCODING = "binary";

    /** Attachment's file name as a byte array */
    protected static final String FILE_NAME = "; filename=";
    protected static final byte[] FILE_NAME_BYTES =
        HttpUtil.getAsciiBytes(FILE_NAME);
	

    /** Source of the file part. */
    private PartSource source;
    
    private volatile OutputStream out = null;

    
    public CustomFilePart(String name, PartSource partSource, String contentType, String charset) {

        // A null content type becomes application/octet-stream and a null charset becomes
        // ISO-8859-1; the transfer encoding is always binary.
        super(name,
            contentType == null ? DEFAULT_CONTENT_TYPE : contentType,
            charset == null ? DEFAULT_CHARSET : charset,
            DEFAULT_TRANSFER_ENCODING
         );
        
        if (partSource == null) {
            throw new IllegalArgumentException("Source may not be null");
        }
        // A negative length is rejected because lengthOfData reports the source length directly.
        if (partSource.getLength() < 0) {
            throw new IllegalArgumentException("Source length must be >= 0");
        }
        this.source = partSource;
        
        out = null;
    }


    public CustomFilePart(String name, PartSource partSource) {
        this(name, partSource, null, null);
    }
    
	protected void sendDispositionHeader(OutputStream out) throws IOException {
		
		 out.write(CONTENT_DISPOSITION_BYTES);
	        out.write(QUOTE_BYTES);
	        out.write(HttpUtil.getAsciiBytes(getName()));
	        out.write(QUOTE_BYTES);

	        String filename = this.source.getFileName();
	        if (filename != null) {
	            out.write(FILE_NAME_BYTES);
	            out.write(QUOTE_BYTES);
	            // The file name is encoded in the part's charset, while the field name is written
	            // as ASCII.
	            out.write(HttpUtil.getContentBytes(filename, getCharSet()));
	            out.write(QUOTE_BYTES);
	        }
	}

	protected void sendData(OutputStream out) throws IOException {
		
		this.out = out;
		
		 // An empty source returns before its stream is opened, so there is nothing to close.
		 if (lengthOfData() == 0) {  
	            return; // does not need to be cleaned
	        }  

	        byte[] tmp = new byte[BUFFERSIZE];
	        InputStream instream = source.createInputStream();
	        try {

	            int len;
	            // The loop reads until end of stream; the check on the field, not on the
	            // parameter, is what notices a close().
	            while ((len = instream.read(tmp)) >= 0) {
	            	if (this.out==null) {
	            		throw new IOException("Stream closed");
	            	}
	                out.write(tmp, 0, len);
	            }
	            
	        } finally {
	            // The source stream is closed even when the copy fails or is stopped.
	            if (instream != null)
	                instream.close();
	        }
	}

	protected long lengthOfData() throws IOException {

		return this.source.getLength();

	}
	
	/**
     * Return the source of this part.
     * @return The source.
     */
    protected PartSource getSource() {
        return this.source;
    }
    
    public void close() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}

	}

}
