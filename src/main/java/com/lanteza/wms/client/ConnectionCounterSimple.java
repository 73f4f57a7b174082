/*
 * Keeps the same accept, reject and open-connection statistics as ConnectionCounter, but with no
 * listeners, validator, byte-array check or XOR step. Callers pass the event times themselves.
 * Each update method changes its fields inside one synchronized block, and every getter is
 * synchronized on the same object, so readers see each event's fields change together. The
 * per-reason arrays have length 2, so reasons must be 0 or 1.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
    private long total = 0L;
    private long totalAccepted = 0L;
    private long totalRejected = 0L;
    /**
     * Indexed by reject reason; any reason other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private long[] rejectCountsByReason = new long[2];
    /**
     * Goes up on every accept and down only when decrement gets wasCurrent true.
     */
    private long current = 0L;
    private Date lastConnectAcceptedTime = null;
    /**
     * A value of 0 means no accept yet, which formatStamp shows as fixed text.
     */
    private long lastConnectAcceptedStamp = 0L;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0L;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = 0L;
    private Date[] lastRejectedByReasonTime = new Date[2];
    private long[] lastRejectedByReasonStamp = new long[2];
    
    public ConnectionCounterSimple() {
    	// Repeats the zero and null starting values the field initializers already give.
    	resetCounters();
    }
    
    private final void resetCounters() {
    	for(int i=0;i<rejectCountsByReason.length;i++) {
    		rejectCountsByReason[i]=0;
    		lastRejectedByReasonTime[i]=null;
    		lastRejectedByReasonStamp[i]=0;
    	}
    }

	/**
	 * holder is not read; only the caller's time values and the counters are used. The times are
	 * stored as given, even if they are older than the stored ones.
	 */
	@NoMBean
    public void incrementAccept(ConnectionHolder holder, Date acceptTime, long ntpMsTime)
    {
        synchronized(this)
        {
            lastConnectAcceptedTime = acceptTime;
            lastConnectAcceptedStamp = ntpMsTime;
            total++;
            totalAccepted++;
            // total, totalAccepted and current rise together under the monitor, so getters never
            // see one without the others.
            current++;
        }
    }

	@NoMBean
    public void incrementReject(ConnectionHolder holder, int reason, Date acceptTime, long ntpMsTime)
    {
        synchronized(this)
        {
        	lastConnectRejectedTime = acceptTime;
            lastConnectRejectedStamp = ntpMsTime;
            lastRejectedByReasonTime[reason] = acceptTime;
            lastRejectedByReasonStamp[reason] = ntpMsTime;
            // The per-reason count is kept but has no getter in this class.
            rejectCountsByReason[reason]++;
            total++;
            totalRejected++;
        }
    }

    @NoMBean
    public void decrement(ConnectionHolder holder, boolean wasCurrent, Date disconnectTime, long ntpMsTime)
    {
        synchronized(this)
        {
    		lastDisconnectTime = disconnectTime;
    		lastDisconnectStamp = ntpMsTime;
        	if (wasCurrent)
        		current--;
        }
    }
    
    /**
     * Synchronized reads keep 64-bit values from being torn and match the update blocks' monitor.
     */
    public synchronized long getCurrent()
    {
        return current;
    }

    public synchronized long getLastConnectAcceptedStamp()
    {
        return lastConnectAcceptedStamp;
    }

    public synchronized String getLastConnectAcceptedStampString()
    {
        return formatStamp(lastConnectAcceptedStamp);
    }

    public synchronized Date  getLastConnectAcceptedTime()
    {
        return lastConnectAcceptedTime;
    }

    public synchronized String getLastConnectAcceptedTimeString()
    {
        return formatDate(lastConnectAcceptedTime);
    }

    public synchronized long getLastConnectRejectedStamp()
    {
        return lastConnectRejectedStamp;
    }

    public synchronized String getLastConnectRejectedStampString()
    {
        return formatStamp(lastConnectRejectedStamp);
    }

    public synchronized Date  getLastConnectRejectedTime()
    {
        return lastConnectRejectedTime;
    }

    public synchronized String getLastConnectRejectedTimeString()
    {
        return formatDate(lastConnectRejectedTime);
    }

    /**
     * reason must be 0 or 1, the length of the backing arrays.
     */
    public synchronized String getLastConnectRejectedByReasonStampString(int reason)
    {
        return formatStamp(lastRejectedByReasonStamp[reason]);
    }

    public synchronized long getLastConnectRejectedByReasonStamp(int reason)
    {
        return lastRejectedByReasonStamp[reason];
    }

    public synchronized Date  getLastConnectRejectedByReasonTime(int reason)
    {
        return lastRejectedByReasonTime[reason];
    }

    public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
    {
        return formatDate(lastRejectedByReasonTime[reason]);
    }

    public synchronized String getLastDisconnectStampString()
    {
        return formatStamp(lastDisconnectStamp);
    }

    public synchronized long getLastDisconnectStamp()
    {
        return lastDisconnectStamp;
    }

    public synchronized Date  getLastDisconnectTime()
    {
        return lastDisconnectTime;
    }

    public synchronized String getLastDisconnectTimeString()
    {
        return formatDate(lastDisconnectTime);
    }

    public synchronized long getTotal()
    {
        return total;
    }

    public synchronized long getTotalAccepted()
    {
        return totalAccepted;
    }

    public synchronized long getTotalRejected()
    {
        return totalRejected;
    }

    /**
     * A null Date gives fixed text; otherwise the date is formatted with SystemUtils' default time
     * zone and locale through a cached FastDateFormat.
     */
    private final String formatDate(Date date)
    {
    	if (date == null)
    		return Base64.subSequence("",-8 - -35);
    	
    	return FastDateFormat.getInstance(FileChunk.concat(-20 - -18,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
    }

    /**
     * Returns the age of the stamp, now minus stamp, in the form StringUtils.stampToString gives.
     * For example, a stamp 5000 ms old passes 5000; a stamp of 0 returns fixed text.
     */
    private final String formatStamp(long stamp)
    {
    	if (stamp == 0)
    		return FileChunk.concat(16 - 8,"");
    	
        return StringUtils.stampToString((System.currentTimeMillis()-stamp));
    }
}
