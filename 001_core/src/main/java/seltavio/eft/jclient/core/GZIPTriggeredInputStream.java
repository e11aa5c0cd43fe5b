package seltavio.eft.jclient.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
  * <br/><br/>Own version supporting GZIP compression
 *
 */
public class GZIPTriggeredInputStream extends CRCTriggeredInputStream {
    
    private final static Log log = LogFactory.getLog(GZIPTriggeredInputStream.class);
    
    private ByteArrayOutputStream compressed = null;
    private GZIPOutputStream compressor = null;
    /**
     * -1 means no compressed bytes are pending; a positive value is the offset in compressed of
     * the next byte still to deliver on a later call.
     */
    private int cursor = -1;
    
    public GZIPTriggeredInputStream(InputStream in, List triggers) {
        super(in,triggers);
        this.setCompression(4096);
    }
    public GZIPTriggeredInputStream(InputStream in, int size, List triggers) {
        super(in,size,triggers);
        this.setCompression(4096);
    }
    
    /**
     * Intercept read to deliver compressed stream
     * It is assumed that compression ratio is high enough so that externaly 
     * provided bufferSize is sufficient to hold compressed stream when needed
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int totalRead = -1;    // This is useless really...
        
        // If we already have compressed data ready start delivering them
        if (this.cursor > 0) {
            // Drains the rest of a chunk that did not fit last time, writing from off in b and at
            // most len bytes.
            int compressedLen = compressed.size();
            byte[] temp = this.compressed.toByteArray();
            int localLen = 0;
            if(compressedLen > this.cursor + len){
                localLen = len;
            } else {
                localLen = compressedLen - this.cursor;
            }
            System.arraycopy(temp,this.cursor,b,off,localLen);
            this.cursor += localLen;
            totalRead = localLen;

            // When the chunk is fully delivered the buffer is emptied, and dropped altogether if
            // compression has already finished.
            if (this.cursor >= this.compressed.size()) {   // We've reached the end of the current chunk of compressed data
                this.cursor = -1;
                compressed.reset();
                if (this.compressor == null) {
                    this.compressed = null;
                }
            }
        }
        else {
            // Raw bytes are read into b and then overwritten in place by their compressed form, so
            // the inherited CRC covers the uncompressed data, not what the caller receives.
            totalRead = super.read(b,off,len);
            if (this.compressor != null) {  // compression not yet terminated
                if (totalRead != -1) {  // uncompressed data left
                    this.compressor.write(b, off, totalRead); // incompressible data left in compressor
                    this.compressor.flush();    // Flush outputs to otherwise compressed data

                    // The compressor may have emitted nothing yet, in which case this call returns
                    // 0 rather than -1.
                    int currentLen = this.compressed.size();
                    totalRead = currentLen;
                    if (currentLen>0) {
                        // Prevent overflow occurring when compressed data > buffersize
                        if (currentLen > len) {
                            currentLen = len;
                            // Only the first len bytes go out now; the cursor records where
                            // the next call resumes.
                            this.cursor = currentLen;
                        }
                        System.arraycopy(this.compressed.toByteArray(), 0, b, off, currentLen);
                        totalRead = currentLen;

                        if (this.cursor < 0) {  // Flushed data has been entirely read
                            this.compressed.reset();    // empty compressed buffer
                        }
                    }
                }
                else {  // end reached, terminate compression
                    // Closing writes the gzip trailer; the final output is delivered by this call
                    // and, if larger than b, by the following ones.
                    this.compressor.close();    // terminate GZIP Stream

                    int currentLen = this.compressed.size();
                    totalRead = currentLen;
                    if (currentLen>0) {
                        // Prevent overflow occurring when compressed data > buffersize
                        if (currentLen > len) {
                            currentLen = len;
                            this.cursor = currentLen;
                        }
                        System.arraycopy(this.compressed.toByteArray(), 0, b, off, currentLen);
                        totalRead = currentLen;

                        if (this.cursor < 0) {  // Final data has been entirely read
                            this.compressed = null;    // get rid of the compressed buffer
                        }
                    }
                    // From here on, reads that find no pending output return the underlying
                    // stream's result unchanged.
                    this.compressor = null;    // close compressor
                }
            }
        }

        return(totalRead);
    }
    
    /**
     * Single-byte read is not supported while compression is in progress
     * and returns 0 in that case.
     */
    public int read() throws IOException{
        if (this.compressor != null) {  // compression not terminated
            return(0);  // Do nothing
        }
        else {
            return(super.read());
        }
    }
    
    /**
     * Delegates to the underlying stream
     */
    public long skip(long k) throws IOException {
        return(super.skip(k));
    }
    
    public void close() throws IOException {
        // Pending compressed output is abandoned; closing the compressor releases its deflater.
        if (this.compressor != null) {
            this.compressor.close();
            this.compressor = null;
            this.compressed = null;
        }
        
        super.close();
    }
    
    /**
     * 
     * @param size Buffer size of the GZIP compressor
     */
    public void setCompression(int size) {
        // The compressor is created only once; later calls are ignored while one exists. If
        // creation fails, the error is logged and data passes through uncompressed.
        if (this.compressor == null) {
            this.compressed = new ByteArrayOutputStream();
            try {
                this.compressor = new GZIPOutputStream(this.compressed, size);
            } catch (IOException e) {
                log.error(e);
            }
        }
    }
}
