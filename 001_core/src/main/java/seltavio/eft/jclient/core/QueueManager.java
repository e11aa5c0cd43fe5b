/*
 * Runs one background poller that moves transfer jobs through three maps keyed by a time-based id.
 * add places a TransferStatus in queuein. The run loop promotes entries into queue while fewer
 * than the concurrency limit are there and starts each waiting one. It then moves entries that
 * reach an end status to queueout, or back to queuein when a retry is due. getInstance creates the
 * singleton and starts the poller whenever the destroy flag is set. Callers read progress through
 * getStatus, getQueueItems and getQueueSize, cancel through cancelItem and discard finished
 * entries with removeItemFromQueueOut.
 */
package seltavio.eft.jclient.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueueManager implements Runnable {

	private final static Log log = LogFactory.getLog(QueueManager.class);

    /**
     * Milliseconds the poller sleeps between passes; it is public and non-final, so a new value
     * applies from the next sleep.
     */
    public static int SLEEPTIME = 500;
    /**
     * Priority levels accepted by add; only HIGH changes the id, and any other value is treated as
     * normal.
     */
    public static int HIGH = 1;
    public static int NORMAL = 0;
    /**
     * Selectors for getQueueSize and getQueueItems; any other value gives -1 or an empty list.
     */
    public static int QUEUEIN = 0;
    public static int QUEUE = 1;
    public static int QUEUEOUT = 2;
    public static int CONCURRENT_XFERS_DEFAULT = 10;
    /**
     * Multiplier applied to the millisecond clock and bound of the per-call sequence, so up to
     * 1000 distinct ids can be issued within one millisecond before the sequence wraps.
     */
    public static int MAXSEQ = 1000;

    private static QueueManager instance = null;
    /**
     * Starts at MAXSEQ so the first add wraps it to 0.
     */
    private int seq = MAXSEQ;
    /**
     * TreeMaps keep keys ascending, so lower ids are promoted and scanned first. Each map is
     * wrapped for synchronized single calls, and every iteration here holds that map's own lock.
     */
    private Map queue = null;
    private int maxQueueSize = CONCURRENT_XFERS_DEFAULT;
    private Map queuein = null;
    private Map queueout = null;
    /**
     * Starts true so that the first getInstance call launches the poller; setting it true stops
     * the loop after its current pass.
     */
    private volatile boolean destroy = true;
    /**
     * The current polling thread; an earlier one ends its run when it is no longer this one.
     */
    private volatile Thread worker = null;

    private QueueManager () {
        this.queue = Collections.synchronizedMap(new TreeMap());
        this.queuein = Collections.synchronizedMap(new TreeMap());
        this.queueout = Collections.synchronizedMap(new TreeMap());
    }

    /**
     * returns the Singleton instance.
     */
    public static synchronized QueueManager getInstance() {
        if (instance == null) {
            instance = new QueueManager();
        }

        // A new worker thread is started whenever the flag is set, so setDestroy(true) followed by
        // getInstance brings up a fresh thread, and the old one ends after its current pass.
        if (instance.getDestroy() == true) {
            instance.setDestroy(false);
            instance.startThread();
        }

        return instance;
    }

    /**
     * Allows user the change the concurrency
     */
    public synchronized void setConcurrency(int max) {
        // Zero or negative falls back to CONCURRENT_XFERS_DEFAULT. Lowering the limit does not
        // stop running transfers; it only holds back promotion until queue shrinks below it.
        if (max > 0) {
            this.maxQueueSize = max;
        } else {
           this.maxQueueSize = CONCURRENT_XFERS_DEFAULT;
        }
    }
      
    /**
     * Starts the thread 
     */
    private void startThread(){        
        // The thread is recorded as worker before it starts, so its own loop test passes from the
        // first check and any older poller sees it is no longer current.
        Thread thread = new Thread(this);
        this.worker = thread;
        thread.start();
    }

    /**
     * returns the current concurrency setting
     */
    public int getConcurrency() {
        return this.maxQueueSize;
    }

    public synchronized long add(TransferController tc, int level) {
        // Holding queuein's lock keeps the sequence step and the put from interleaving with the
        // poller's iteration over queuein.
        synchronized (this.queuein) {
            TransferStatus status = new TransferStatus(tc);
            // The id is the clock in milliseconds times 1000 plus a sequence of 0 to 999. For
            // example, at 1,700 ms with sequence 5 the id is 1,700,005.
            long id = System.currentTimeMillis() * MAXSEQ;
            //add to queuein queue
            this.seq++;
            if (this.seq >= MAXSEQ) {
                this.seq = 0;
            }

            id += this.seq;
            
            if (level == HIGH) {
                // Subtracting 10,000,000 is ten seconds of clock, so a HIGH item sorts ahead of
                // normal items added up to ten seconds earlier and is promoted before them.
                id = id - 10000000;
            }

            Long l = new Long(id);
            this.queuein.put(l, status);
            log.info(l.longValue()+" added to queuein");
            return l.longValue();          
        }       
    }

    public synchronized long add(TransferController tc) {
        return add(tc, NORMAL);
    }
    /**
     * getStatus searches all three maps and throws ITEMNOTFOUND if the id is absent. Unless
     * bypassOutQueueCheck is true, an item that is uploading, downloading or compressing is
     * refused, with its status code in the exception. Otherwise the cancel is delegated to the
     * controller. The entry stays in its map until the poller sees an end status.
     */
    public synchronized void cancelItem(long id,boolean bypassOutQueueCheck) throws ClientException {
        TransferStatus status = this.getStatus(id);
        TransferController tc = status.getController();
                
        if (!bypassOutQueueCheck) {
             if (status.getStatus()==TransferStatus.UPLOADING) {
                throw new ClientException("CANNOTCANCELITEM", String.valueOf(TransferStatus.UPLOADING));
             }
             else if (status.getStatus()==TransferStatus.DOWNLOADING) {
                throw new ClientException("CANNOTCANCELITEM", String.valueOf(TransferStatus.DOWNLOADING));
             }
             else if (status.getStatus()==TransferStatus.COMPRESSING) {
                throw new ClientException("CANNOTCANCELITEM", String.valueOf(TransferStatus.COMPRESSING));
             }
             else {
                tc.cancel();                 
             }
        }
        else {
            tc.cancel();
        }
        log.info(id+" cancelled");
    }    
    
    public synchronized void removeItemFromQueueOut(long id) throws ClientException {
        // Only queueout is searched, so an id still waiting or running is left in place and only
        // logged as not found.
        Long l = new Long(id);
        synchronized (this.queueout) {
            TransferStatus status = (TransferStatus) this.queueout.get(l);
            if (status != null) {
                this.queueout.remove(l);
                log.info(id + " removed");
            }
            else {
                log.info(id + " not found in queueout");
            }
        }
    

    }

    public synchronized int getQueueSize(int q) {
        if (q == QUEUEIN) {
            return this.queuein.size();
        }
        
        if (q == QUEUE){
        	return this.queue.size();
        }
        
        if (q == QUEUEOUT) {
            return this.queueout.size();
        }
        
        // An unknown selector gives -1 rather than an exception.
        return -1;
    }

    public synchronized List getQueueItems(int whichQueue) {
        // Keys are copied under the chosen map's lock, so the list is a snapshot in ascending id
        // order; an unknown selector returns it empty.
        EFTArrayList a = new EFTArrayList();
        if(whichQueue == QUEUEIN)
        {
            synchronized (this.queuein) {
                for (Iterator it = this.queuein.keySet().iterator(); it.hasNext();) {
                    Long l = (Long) it.next();
                    a.add(l);
                }
            }
        }
        else if(whichQueue == QUEUE)
        {
            synchronized (this.queue) {
                for (Iterator it = this.queue.keySet().iterator(); it.hasNext();) {
                    Long l = (Long) it.next();
                    a.add(l);
                }
            }
        }
        else if(whichQueue == QUEUEOUT)
        {
            synchronized (this.queueout) {
                for (Iterator it = this.queueout.keySet().iterator(); it.hasNext();) {
                    Long l = (Long) it.next();
                    a.add(l);
                }
            }
        }
        return a;
    }

    public synchronized TransferStatus getStatus(long id) throws ClientException {
        // Returns the same object the poller and the controller's callbacks update, so its status
        // reflects later changes.
        TransferStatus status = this.lookup(id);
        if (status != null) {
            return status;
        } else {
            throw new ClientException("ITEMNOTFOUND");
        }
    }

    /**
     * Searches queuein, then queue, then queueout. The poller puts an entry into its next map
     * before removing it from the previous one, so a lookup during a move still finds it.
     */
    private TransferStatus lookup(long l) {
        TransferStatus status = (TransferStatus) this.queuein.get(new Long(l));
        if (status == null) {
            status = (TransferStatus) this.queue.get(new Long(l));
            if (status == null) {
                status = (TransferStatus) this.queueout.get(new Long(l));
                return status;
            }
            else {
                return status;
            }
        }
        else {
            return status;
        }
    }

    public void run() {
        // The loop ends when destroy is set or a newer thread has replaced this one as worker.
        // After a restart, only the most recently started thread keeps polling once the older one
        // finishes its current pass.
        while (!this.destroy && Thread.currentThread() == this.worker) {
            // Promotion is skipped while queue is full; the scan below still runs so that finished
            // items can free slots.
            if (this.queue.size() < this.maxQueueSize) {
            //move xfers from queuein over to queue; queue is locked first, as below, where a
            //requeued xfer goes back to queuein
                synchronized (this.queue) { synchronized (this.queuein) {
                    if (this.queuein.size() > 0) {
                        Long l = null;
                        ArrayList del = new ArrayList(this.maxQueueSize);
                        // Free slots are rechecked before each key. With a limit of 10 and 7 in
                        // queue, the three lowest ids move and the loop breaks before taking a
                        // fourth.
                        for (Iterator it = this.queuein.keySet().iterator(); it.hasNext(); ) {                           
                            // Has a xfer slot opened up?
                            // If not, then we're done with this queue.
                            if (this.maxQueueSize - this.queue.size() <= 0) {
                                break;
                            }                        

                            l = (Long) it.next();
                            TransferStatus s = (TransferStatus) this.queuein.get(l);
                            // Ids are collected and removed after the loop, because removing from
                            // queuein while iterating its key set would break the iterator.
                            del.add(l);
                            //move to queue
                            this.queue.put(l, s);                                                              
                        }

                        if (del.size() > 0) {
                            for (Iterator it = del.iterator(); it.hasNext(); ) {
                                l = (Long) it.next();
                                this.queuein.remove(l);                                                                                            
                            }
                            del.clear();
                            del = null;
                            l = null;
                        }
                    }
                } }
            }

            //move completed, failed and cancelled xfers from queue over to queueout
            synchronized (this.queue) {
                if (this.queue.size() > 0) {
                    Long l = null;
                    ArrayList del = new ArrayList(this.maxQueueSize);
                    for (Iterator it = this.queue.keySet().iterator(); it.hasNext(); ) {
                        l = (Long) it.next();
                        TransferStatus s = (TransferStatus) this.queue.get(l);
                        int st = s.getStatus();

                        // A WAITING item is started here and begin sets it to PENDING, so later
                        // passes leave it alone. UPLOADING, DOWNLOADING, PENDING and COMPRESSING
                        // fall to default and stay in queue.
                        switch (st) {
                            case TransferStatus.WAITING:
                                s.begin();
                                break;
                            case TransferStatus.UNKNOWN:
                            case TransferStatus.COMPLETED:
                            case TransferStatus.CANCELLED:
                            case TransferStatus.FAILED:
                            case TransferStatus.CRCFAILED:
                            case TransferStatus.CRCUNATTAINABLE:
                            case TransferStatus.CRCFILELOCKED:
                            case TransferStatus.QUOTA_REACHED:
                            case TransferStatus.ACCESS_DENIED:
                            case TransferStatus.TOOLONGPATH:
                            case TransferStatus.SOCKET_IO:
                            case TransferStatus.UPLOAD_XFER_LIMIT_EXCEEDED:
                            case TransferStatus.DOWNLOAD_XFER_LIMIT_EXCEEDED:
                            case TransferStatus.MAX_UPLOADS_EXCEEDED:
                            case TransferStatus.MAX_DOWNLOADS_EXCEEDED:
                            case TransferStatus.UNSPECIFIED_ERROR:
                                // Every end status leaves queue. mustRequeueTransfer chooses
                                // between a retry and queueout, and it has already reset the
                                // status to WAITING when it returns true.
                                del.add(l);
                                //check for auto-requeue
                                if (s.mustRequeueTransfer()) {
                                    if (st == TransferStatus.FAILED) {
                                        log.debug(" #### add the FAILED upload to the queuein <"+s.getFileName()+">; cnt="+Integer.toString(s.getFailureCount()) );
                                    }
                                    else {
                                        log.debug(" #### add the CRCFAILED upload back to the queuein <"+s.getFileName()+">; cnt="+Integer.toString(s.getFailureCount()) );
                                    }
                                    s.setStatus(TransferStatus.WAITING);   // Retransfer with this status
                                    // The item keeps its id, so it goes back to its original place
                                    // in queuein's order, ahead of newer items.
                                    this.queuein.put(l, s);   // Back to queuein queue
                                }
                                else {
                                    //move to queueout
                                    this.queueout.put(l, s);
                                    log.info(l +" added to queueout with status "+st);
                                }
                                break;
                            default:
                                break;
                        }                       
                    }
                    
                    // Same deferred removal as above; queueout or queuein already holds each
                    // entry, so none is out of every map at once.
                    if (del.size() > 0) {
                        for (Iterator it = del.iterator(); it.hasNext(); ) {
                            l = (Long) it.next();
                            this.queue.remove(l);                                                       
                        }
                        del.clear();
                        del = null;
                        l = null;
                    }
                }
            }
            
            try {
                // The pause runs after every pass, so a newly added item is promoted and started
                // on the next pass, up to SLEEPTIME later. An interrupt is logged and the loop
                // carries on.
                Thread.sleep(this.SLEEPTIME);
            } catch (InterruptedException e) { log.error(e); }
        }        
    }

    /**
     * Destroys this threaded instance 
     */
    public void setDestroy(boolean destroy){
        // Setting true ends the loop after its current pass; the next getInstance call then starts
        // a new thread and resets the flag.
        this.destroy = destroy;
    }

    /**
     * returns the destroy flag
     */
    public boolean getDestroy(){
        return this.destroy;
    }   
}
