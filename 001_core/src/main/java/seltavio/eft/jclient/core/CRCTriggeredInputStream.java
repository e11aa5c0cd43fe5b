/*
 * Wraps a TriggeredInputStream so that every byte handed to the caller is also fed into a CRC32
 * checksum, whether it arrives through the array read or the single-byte read. Each constructor
 * creates the checksum. setCRC can replace it or set it to null, which stops tracking. On close
 * its value is logged at debug level before the wrapped stream closes.
 */
package seltavio.eft.jclient.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.CRC32;

import zalderex.transfer.client.core.TriggeredInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br/><br/>Own version supporting CRC validation
 *
 */
public class CRCTriggeredInputStream extends TriggeredInputStream {

    private final static Log log = LogFactory.getLog(CRCTriggeredInputStream.class);

    /**
     * Null means no checksum is kept; both read methods test for it before updating.
     */
    private CRC32 crc = null;

    public CRCTriggeredInputStream(InputStream in, List triggers) {
        super(in,triggers);
        this.setCRC(new CRC32());
    }
    public CRCTriggeredInputStream(InputStream in, int size, List triggers) {
        super(in,size,triggers);
        this.setCRC(new CRC32());
    }

    /**
     * Intercept read to calculate CRC on transmitted data
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int subTotalRead = super.read(b,off,len);
        // Only the bytes actually returned are added, starting at off for subTotalRead bytes. End
        // of stream (-1) and zero-byte reads leave the checksum unchanged.
        if (this.crc != null && subTotalRead > 0) {
            this.crc.update(b,off,subTotalRead);
        }
        return(subTotalRead);
    }
    /**
     * Intercept read to calculate CRC on transmitted data
     */
    public int read() throws IOException {
        int b = super.read();
        // read() gives the byte as 0 to 255, so update takes its low eight bits; -1 marks end of
        // stream and is skipped.
        if (this.crc != null && b != -1) {
            this.crc.update(b);
        }
        return(b);
    }

    public void close() throws IOException {
        if (this.crc != null) { 
            log.debug("CRC=" + this.getCRC().getValue());
        }

        super.close();
    }

    public void setCRC(CRC32 crc) {
        this.crc = crc;
    }
    public CRC32 getCRC() {
        return(this.crc);
    }
}
