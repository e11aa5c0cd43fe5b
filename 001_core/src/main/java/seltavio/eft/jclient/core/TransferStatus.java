/*
 * Tracks one transfer for the queue. At construction it registers as transfer and compress
 * listener on its controller, whose callbacks then set the status code, byte counts, timing and an
 * extended message. Status starts WAITING, becomes PENDING on begin, passes through COMPRESSING,
 * UPLOADING or DOWNLOADING, and ends in COMPLETED, CANCELLED or a failure code, which QueueManager
 * reads to move the item on. Failure counts are kept on the controller. mustRequeueTransfer reads
 * them back and, within the configured retry limit, resets a failed item to WAITING.
 */
package seltavio.eft.jclient.core;

import seltavio.eft.jclient.EFTApplet;

import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.CompressListener;
import zalderex.transfer.client.core.TransferController;
import zalderex.transfer.client.core.TransferListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br/><br/>Own implementation supporting CRC and decompression
 *
 */
public class TransferStatus implements TransferListener, CompressListener {

    /**
     * QueueManager treats UNKNOWN, COMPLETED, CANCELLED and every failure code as final and takes
     * the item out of its running queue. WAITING, PENDING, UPLOADING, DOWNLOADING and COMPRESSING
     * keep it there.
     */
    public final static int UNKNOWN = -1;
    public final static int WAITING = 0;
    public final static int COMPLETED = 1;
    public final static int CANCELLED = 2;
    public final static int FAILED = 3;
    public final static int UPLOADING = 4;
    public final static int DOWNLOADING = 5;
    public final static int CRCFAILED = 6;
    public final static int CRCUNATTAINABLE = 7;
    public final static int PENDING = 8;
    public final static int COMPRESSING = 9;
    public final static int TOOLONGPATH = 10;
    public final static int SOCKET_IO = 11;
    public final static int QUOTA_REACHED = 12;
    public final static int CRCFILELOCKED = 13;
    public final static int ACCESS_DENIED = 14;
    public final static int UPLOAD_XFER_LIMIT_EXCEEDED = 15;
    public final static int DOWNLOAD_XFER_LIMIT_EXCEEDED = 16;
    public final static int MAX_UPLOADS_EXCEEDED = 17;
    public final static int MAX_DOWNLOADS_EXCEEDED = 18;
    public final static int UNSPECIFIED_ERROR = 19;

    /**
     * load sums the byte increments from dataRead; size is the total given when the transfer or
     * compression starts.
     */
    private long load = 0;
    private long size = 0;
    /**
     * time holds the start clock while running and -1 otherwise; elapsed keeps the last computed
     * duration.
     */
    private long time = -1;
    private long elapsed = -1;
    private int status = 0;
    private String extendedStatus = null;
    /**
     * Stays true until transferTriggered reports an opcode other than 1; nothing sets it back.
     */
    private boolean isUpload = true;
    private TransferController controller = null;
    private final static Log log = LogFactory.getLog(TransferStatus.class);
    /**
     * Placeholders until mustRequeueTransfer reads the real name and direction from a known
     * controller type.
     */
    private String sFileName = "unknown";
    private String sXferDir = "unknown";
    /**
     * Local copy of the controller's failure count, refreshed only by mustRequeueTransfer.
     */
    private int nFailureCount = 0;

    public TransferStatus(TransferController tc) {
        this.controller = tc;
        // Registering with both listener lists is what lets the controller drive every later
        // status change.
        this.controller.addTransferListener(this);
        this.controller.addCompressListener(this);
        load = 0;
        size = 0;
        time = -1;
        elapsed = -1;
        status = WAITING;
        extendedStatus = null;
    }

    public TransferController getController() {
        return this.controller;
    }

    /**
     * The status is set to PENDING after controller.begin() returns, so any status a callback sets
     * during that call is replaced.
     */
    public void begin() {
        this.controller.begin();
        this.status = PENDING;
    }

    public long getBytesTransferred() {
        return load;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSize() {
        return size;
    }

    public long getElapsedTimeInMilliseconds() {
        // While running, elapsed is recomputed from the start clock. Once time is -1, the last
        // computed value is returned, or -1 if nothing was ever computed.
        if (time > 0) {
            elapsed = System.currentTimeMillis() - time;
        }
        return elapsed;
    }

    public int getRate() {
        // Percent done, rounded: 250 of 1000 bytes gives 25. Before any start, load and size are
        // both 0, the float quotient is NaN and Math.round returns 0.
        return Math.round(((float) load * 100) / (float) size * (float) 1.0);
    }

    public int getStatus() {
        return this.status;
    }

    public String getExtendedStatus() {
        return this.extendedStatus;
    }

    public void transferTriggered(List files, int opcode) {
        // opcode 1 denotes an upload
        if (opcode != 1) {
            isUpload = false;
        }
    }

    /**
     * Resets the byte count and starts the clock; the direction comes from what transferTriggered
     * recorded.
     */
    public void transferStarted(Object transferId, long size) {
        this.size = size;
        load = 0;
        if (isUpload) {
            status = UPLOADING;
        } else {
            status = DOWNLOADING;
        }
        time = System.currentTimeMillis();
        elapsed = 0;
    }

    public void dataRead(long increase) {
        // Zero is accepted and any negative increment is ignored.
        if (increase > -1) {
            load += increase;
        }
    }

    public void transferCancelled() {
        status = CANCELLED;
        time = -1;
    }

    public void transferCompleted(Object transferId, CRCStatusType crcStatus) {
        // Only CRC_STATUS_NULL and CRC_STATUS_SUCCESSFUL count as success. UNATTAINABLE and
        // FILELOCKED get their own codes, and any other value becomes CRCFAILED.
        if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_NULL) {   // No CRC needed
            status = COMPLETED; // success regardless
        } // CRC check required
        else {
            if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_SUCCESSFUL) {
                status = COMPLETED; // success!
            } else {
                if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_UNATTAINABLE) {
                    status = CRCUNATTAINABLE;
                } else {
                    if (crcStatus == TransferListener.CRCStatusType.CRC_STATUS_FILELOCKED) {
                        status = CRCFILELOCKED;
                    } else {
                        status = CRCFAILED; // failed
                    }
                }
            }
        }
        time = -1;
        // The transfer id is a String or, for uploads, the File sent; its text is kept.
        this.extendedStatus = String.valueOf(transferId);

        // A CRC mismatch adds to the controller's failure count only when CRC is required, the
        // same condition under which mustRequeueTransfer retries CRCFAILED.
        if (EFTApplet.isCRCRequired() == true  &&
            this.status == CRCFAILED) {
            this.incrementFailureCounter();

        }
    }

    /**
     * Byte-array form of the completion report: a first byte of 1 means success. Otherwise the
     * second byte selects unattainable (1), locked file (2) or CRC failure (any other value). A
     * null or empty array leaves the status unchanged.
     */
    public void transferCompleted(Object transferId, byte[] statuses) {
        if (statuses != null && statuses.length > 0) {
            if (statuses[0] == 0x01) {  // No CRC needed or CRC success
                status = COMPLETED;
            }
            else {
                if (statuses[1] == 0x01) { //can't attain CRC
                    status = CRCUNATTAINABLE;
                } else {
                    if (statuses[1] == 0x02) { //CRC checking a locked file
                        status = CRCFILELOCKED;
                    } else {
                        status = CRCFAILED; // failed
                    }
                }
            }
        }
        time = -1;
        this.extendedStatus = String.valueOf(transferId);

        if (EFTApplet.isCRCRequired() == true  &&
            this.status == CRCFAILED) {
            this.incrementFailureCounter();
        }
    }

    public void incrementFailureCounter() {
        // The counter lives on the controller, so only the four known upload and download types
        // are counted; any other controller is just logged.
        if (controller instanceof seltavio.eft.jclient.http.EFTUpload) {
            ((seltavio.eft.jclient.http.EFTUpload) this.controller).incrementFailureCounter();
        }
        else if (controller instanceof seltavio.eft.jclient.http.builtin.EFTUpload) {
            ((seltavio.eft.jclient.http.builtin.EFTUpload) this.controller).incrementFailureCounter();
        }
        else   if (controller instanceof seltavio.eft.jclient.http.EFTDownload) {
            ((seltavio.eft.jclient.http.EFTDownload) this.controller).incrementFailureCounter();
        }
        else if (controller instanceof seltavio.eft.jclient.http.builtin.EFTDownload) {
            ((seltavio.eft.jclient.http.builtin.EFTDownload) this.controller).incrementFailureCounter();
        }
        else {
            log.debug("incrementFailureCounter() Unknown controller type "+controller.getClass().getName()+" handled.");
        }
    }
    
    /**
     * No state changes here; the completion callbacks set the final status.
     */
    public void transferDone(List files) {

    }

    /**
     * Clears the clock and any previous message before reading the new one.
     */
    public void transferFailed(ClientException fe) {
        this.time = -1;
        this.extendedStatus = null;

        if (fe != null) {
            this.extendedStatus = fe.getExtMessage();
        }

        // Starts as FAILED and is narrowed by the first matching text in the extended message, so
        // the order of tests decides the code when several texts appear. A SocketIO message stays
        // FAILED, which keeps it retryable by mustRequeueTransfer.
        this.status = FAILED;
        if (this.extendedStatus != null) {
            if (this.extendedStatus.indexOf("Upload+Path+Too+Long") != -1) {
                this.status = TOOLONGPATH;
            } else if (this.extendedStatus.indexOf("Access+Denied") != -1) {
                this.status = ACCESS_DENIED;
            } else if (this.extendedStatus.indexOf("SocketIO") != -1) {
                this.status = FAILED;
            } else if (this.extendedStatus.indexOf("Max+Quota+Reached") != -1) {
                this.status = QUOTA_REACHED;
            } else if (this.extendedStatus.indexOf("Upload+Is+Not+Allowed+By+Transfer+Limits") != -1) {
                this.status = UPLOAD_XFER_LIMIT_EXCEEDED;
            } else if (this.extendedStatus.indexOf("Download+Is+Not+Allowed+By+Transfer+Limits") != -1) {
                this.status = DOWNLOAD_XFER_LIMIT_EXCEEDED;
            } else if (this.extendedStatus.indexOf("Exceeded+Max+Uploads") != -1) {
                this.status = MAX_UPLOADS_EXCEEDED;
            } else if (this.extendedStatus.indexOf("Exceeded+Max+Downloads") != -1) {
                this.status = MAX_DOWNLOADS_EXCEEDED;
            } else if ((this.extendedStatus.indexOf("Unspecified_Upload_Error") != -1) ||
                (this.extendedStatus.indexOf("Unspecified_Download_Error") != -1)) {
                this.status = UNSPECIFIED_ERROR;
            }
            log.debug("transferFailed() extendedStatus is not null");
        } else {
            log.debug("transferFailed() extendedStatus=null");
        }

        // Every failure callback adds one to the controller's count, whatever code was chosen.
        this.incrementFailureCounter();
    }

    /**
     * Compression reuses load, size and the clock, so progress and elapsed time describe the
     * compression until transferStarted resets them.
     */
    public void compressStarted(Object compressId, long size) {
        this.size = size;
        this.load = 0;
        this.status = COMPRESSING;
        this.time = System.currentTimeMillis();
        this.elapsed = 0;
    }

    /**
     * Does not add to load, so getBytesTransferred stays 0 while COMPRESSING.
     */
    public void dataCompressed(long increase) {

    }

    public void compressCompleted(Object compressId, long compressedSize) {
        // COMPLETED here is final for QueueManager, which moves the item on at its next pass.
        this.status = COMPLETED;
        this.time = -1;
    }

    public void compressCancelled() {
        this.status = CANCELLED;
        this.time = -1;
    }

    public void compressFailed(ClientException error) {
        this.status = FAILED;
        this.time = -1;
        this.extendedStatus = error.getExtMessage();
    }

    public String toString() {
        // Called for its side effects: it refreshes nFailureCount, file name and direction, and
        // may reset a failed status to WAITING before the status is printed. An item reset while
        // still in queue is then started again by QueueManager's WAITING branch instead of passing
        // through queuein.
        this.mustRequeueTransfer();

        // The format is status|bytes|elapsed|size| followed by the extended message and a
        // Failure:n suffix with no separator, for example 2|512|40|1000|Failure:1.
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.status).append("|");
        buffer.append(this.getBytesTransferred()).append("|");
        buffer.append(this.getElapsedTimeInMilliseconds()).append("|");
        buffer.append(this.getSize()).append("|");
        if (this.getExtendedStatus() != null) {
            buffer.append(this.getExtendedStatus());
        }
        if (nFailureCount > 0) {
            buffer.append("Failure:"+Integer.toString(nFailureCount));
        }
        return (buffer.toString());
    }

    /**
     * Checks whether a failed transfer (FAILED, or CRCFAILED when CRC is
     * required) should be retried. If auto-requeue is enabled and the
     * failure count has not exceeded the limit, the status is reset to
     * WAITING.
     * 
     * @return boolean
     */
    public boolean mustRequeueTransfer() {
        boolean failureCondition = false;
        boolean doRequeue = false;
        
        // CRCFAILED counts only when CRC is required; every other status returns false without
        // reading the controller.
        if (this.status == FAILED || (this.status == CRCFAILED && EFTApplet.isCRCRequired())) {
            failureCondition = true;
        }
        
        // A limit of zero or less turns retries off entirely.
        int nMaxRequeues = EFTApplet.getAutoRequeueCnt();
        if (nMaxRequeues > 0) {
            if (failureCondition) {

                // This next line retrieves the true failure count for the current
                // controller transfer.
                if (this.controller instanceof seltavio.eft.jclient.http.EFTUpload) {
                    nFailureCount = ((seltavio.eft.jclient.http.EFTUpload) this.controller).getFailureCounter();
                    this.sFileName = ((seltavio.eft.jclient.http.EFTUpload)this.controller).getFileName();
                    this.sXferDir = "upload";
                }
                else if (this.controller instanceof seltavio.eft.jclient.http.builtin.EFTUpload) {
                    nFailureCount = ((seltavio.eft.jclient.http.builtin.EFTUpload)this.controller).getFailureCounter();
                    this.sFileName = ((seltavio.eft.jclient.http.builtin.EFTUpload)this.controller).getFileName();
                    this.sXferDir = "upload";
                }
                else if (this.controller instanceof seltavio.eft.jclient.http.EFTDownload) {
                    nFailureCount = ((seltavio.eft.jclient.http.EFTDownload) this.controller).getFailureCounter();
                    this.sFileName = ((seltavio.eft.jclient.http.EFTDownload)this.controller).getFileName();
                    this.sXferDir = "download";
                }
                else if (this.controller instanceof seltavio.eft.jclient.http.builtin.EFTDownload) {
                    nFailureCount = ((seltavio.eft.jclient.http.builtin.EFTDownload)this.controller).getFailureCounter();
                    this.sFileName = ((seltavio.eft.jclient.http.builtin.EFTDownload)this.controller).getFileName();
                    this.sXferDir = "download";
                }
                else {
                    log.debug("toString() Unknown controller type "+controller.getClass().getName()+" handled.");
                }
                
                // With a limit of 3, counts 1 to 3 are retried and a fourth failure is not. For an
                // unknown controller the count keeps its last value, 0 if never read. Because the
                // status becomes WAITING here, a second call returns false until another failure
                // sets it again.
                if (nFailureCount <= nMaxRequeues) {
                    if (status == FAILED) {
                        log.debug(" #### doTransferRequeue() tmp change FAILED to WAITING for "+this.sXferDir);
                    }
                    else {
                        log.debug(" #### doTransferRequeue() tmp change CRCFAILED to WAITING for "+this.sXferDir);
                    }
                    doRequeue = true;
                    this.status = WAITING;   // Retransfer with this status
                }
            }
        }
         
        return(doRequeue);
    }

    public int getFailureCount() {
        return(this.nFailureCount);
    }
    public String getXferDir() {
        return(this.sXferDir);
    }
    public String getFileName() {
        return(this.sFileName);
    }

}
