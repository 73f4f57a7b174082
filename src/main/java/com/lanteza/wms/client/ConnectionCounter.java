/*
 * Keeps connection statistics and tells registered IConnectionNotify listeners about each accept,
 * reject and disconnect. The statistics are totals, accepted and rejected counts, the number still
 * open, the last event times (both as a Date and as a millisecond stamp), and per-reason reject
 * records for reasons 0 and 1. The public entry points check the ConnectionHolder and the caller's
 * byte array, XOR that array in place with a key read from MediaStreamBase.sinfo, and then call
 * the private record methods, which update the counters. Counters are guarded by this object's
 * monitor, the listener list by its own monitor, and validationBytes by a read-write lock.
 * Listeners are called after the counter monitor is released.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
    private long total = 0L;
    private long totalAccepted = 0L;
    private long totalRejected = 0L;
    /**
     * Indexed by reject reason with length 2, so only reasons 0 and 1 fit; any other reason throws
     * ArrayIndexOutOfBoundsException in recordReject and in the by-reason getters.
     */
    private long[] rejectCountsByReason = new long[2];
    /**
     * Goes up on every recorded accept and down only on disconnects whose wasCurrent flag is true,
     * so it tracks connections still open.
     */
    private long current = 0L;
    private Date lastConnectAcceptedTime = null;
    /**
     * A stamp of 0 means no event yet; formatStamp returns fixed text for it instead of an age.
     */
    private long lastConnectAcceptedStamp = 0L;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0L;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = 0L;
    private Date[] lastRejectedByReasonTime = new Date[2];
    private long[] lastRejectedByReasonStamp = new long[2];
    /**
     * Holds IConnectionNotify listeners and is guarded by synchronizing on the list itself, not on
     * this.
     */
    private List connectionListeners = new ArrayList();
    private IConnectionValidator connectionValidator = null;
    /**
     * Stays null until the first verifyKey call fills it from ModuleConnect.lc XORed with a key,
     * and is read under lock after that.
     */
    private byte[] validationBytes = null;
    /**
     * The write side guards the one-time fill of validationBytes; the read side guards the byte
     * comparisons.
     */
    private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    public ConnectionCounter() {
    	// Fields already start at zero and null, so this only repeats those starting values.
    	resetCounters();
    }
    
    /**
     * The three per-reason arrays share length 2, so one index walks all of them.
     */
    private final void resetCounters() {
    	for(int i=0;i<rejectCountsByReason.length;i++) {
    		rejectCountsByReason[i]=0;
    		lastRejectedByReasonTime[i]=null;
    		lastRejectedByReasonStamp[i]=0;
    	}
    }

    @NoMBean
    public void addConnectionListener(IConnectionNotify connectionListener)
    {
        synchronized(connectionListeners)
        {
            connectionListeners.add(connectionListener);
        }
    }

    @NoMBean
    public void removeConnectionListener(IConnectionNotify connectionListener)
    {
        synchronized(connectionListeners)
        {
            connectionListeners.remove(connectionListener);
        }
    }

    /**
     * Copies the listener list under its monitor and calls each listener outside it. A listener
     * may therefore add or remove listeners during its callback without a
     * ConcurrentModificationException; a listener added mid-dispatch is first called on the next
     * event.
     */
    private final void notifyAccept(ConnectionHolder holder, Date acceptTime, long ntpMsTime)
    {
        ArrayList<IConnectionNotify> notifyTo = null;
        synchronized(connectionListeners)
        {
            notifyTo = new ArrayList<IConnectionNotify>(connectionListeners);
        }

        for(IConnectionNotify notifee : notifyTo)
        {
            notifee.onAcceptConnection(this, holder, acceptTime, ntpMsTime);
        }
    }

    /**
     * Uses the same snapshot-then-call pattern as notifyAccept and passes the reject reason
     * through unchanged.
     */
    private final void notifyReject(ConnectionHolder holder,int reason, Date acceptTime, long ntpMsTime)
    {
        ArrayList<IConnectionNotify> notifyTo = null;
        synchronized(connectionListeners)
        {
            notifyTo = new ArrayList<IConnectionNotify>(connectionListeners);
        }

        for(IConnectionNotify notifee : notifyTo)
        {
            notifee.onRejectConnection(this, holder, reason, acceptTime, ntpMsTime);
        }
    }

    /**
     * Uses the same snapshot-then-call pattern and passes wasCurrent on, so listeners can tell
     * whether the open count was lowered.
     */
    private final void notifyDisconnect(ConnectionHolder holder, boolean wasCurrent, Date disconnectTime, long ntpMsTime)
    {
        ArrayList<IConnectionNotify> notifyTo = null;
        synchronized(connectionListeners)
        {
            notifyTo = new ArrayList<IConnectionNotify>(connectionListeners);
        }

        for(IConnectionNotify notifee : notifyTo)
        {
            notifee.onDisconnect(this, holder, wasCurrent, disconnectTime, ntpMsTime);
        }
    }

	/**
     * Set the connection validator
     * @param connectionValidator The connection validator
     */
	@NoMBean
    public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
    {
    	this.connectionValidator = connectionValidator;
    }

	/**
     * Validate that we can add a new connection
     * @return Set to true if success or false to block the connection
     */
	@NoMBean
    public boolean validateNewConnection(ConnectionHolder holder, byte[] d)
    {
    	// With no validator set, every connection passes. Otherwise the validator decides, and it
    	// receives this counter, the holder and the same byte array.
    	return connectionValidator==null ? true : connectionValidator.validateConnection(this, holder, d);
    }

	@NoMBean
    public void acceptConnection(ConnectionHolder holder, final byte[] d)
    {
    	// Only when grabConnection(true) succeeds is the accept verified and recorded, stamped
    	// with the current wall-clock Date and milliseconds.
    	if(holder.grabConnection(true))
    		incrementAccept(holder, new Date(), System.currentTimeMillis(), d);
    	else 
    	{
	    	// When the holder is not grabbed, no counters change and verifyKey is not run, but d
	    	// is still XORed in place with a key from MediaStreamBase.sinfo.
	    	byte[] xor = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-60 - 57,""))).toByteArray();
	    	// Byte x of d is XORed with key byte (x+8) mod key length. With a 5-byte key, d[0]
	    	// uses xor[3], d[1] uses xor[4] and d[2] wraps to xor[0]. BigInteger.toByteArray gives
	    	// big-endian two's complement, so the key may start with a zero sign byte.
	    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor[(x+8)%xor.length]); 
    	}
    }

    /**
     * Compares the start of d against validationBytes, building validationBytes first if it is
     * still null.
     */
    private final void verifyKey(final byte[] d)
	{
		// This first null test skips the write lock once the bytes exist. The second test inside
		// the lock covers another thread that filled them while this one waited.
		if (validationBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (validationBytes == null)
				{
					// Copies ModuleConnect.lc into a fresh array so the XOR below leaves the
					// source array unchanged.
					validationBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationBytes, 0, ModuleConnect.lc.length);
	    	    	byte[] xor2 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(264 / 39,""))).toByteArray();
	    			// The key offset here is 11, not the 8 used when d is XORed elsewhere in this
	    			// class.
	    			for(int x=0;x<validationBytes.length;x++) validationBytes[x]=(byte) (validationBytes[x]^xor2[(x+11)%xor2.length]);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				lock.writeLock().unlock();			
			}
		}

		// Holding the read lock lets several threads compare at once, while a thread still filling
		// validationBytes holds them off.
		lock.readLock().lock();
		try
		{
			// Only the first ModuleConnect.lc.length bytes of d are compared, and any bytes after
			// that are ignored. If d is shorter, or validationBytes stayed null, the exception
			// goes to the empty catch and the method returns normally.
			for(int x=0;x<ModuleConnect.lc.length;x++) 
			{
				if(d[x]!=validationBytes[x])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(47 * 9,"")+d[x]+""+validationBytes[x]);
					// A single differing byte logs both values and ends the whole JVM with status
					// 1.
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, final Date acceptTime, final long ntpMsTime, final byte[] d)
	{
		// verifyKey sees d as the caller passed it. The XOR that follows then changes the caller's
		// array in place before the accept is recorded.
		verifyKey(d);
    	byte[] xor1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(828 / 213, ""))).toByteArray();
		for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor1[(x+8)%xor1.length]); 
		recordAccept(holder, acceptTime, ntpMsTime);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, final Date acceptTime, final long ntpMsTime)
	{
        // All accept counters change in one monitor block, so a synchronized getter never sees
        // total raised without totalAccepted and current.
        synchronized(this)
        {
            lastConnectAcceptedTime = acceptTime;
            lastConnectAcceptedStamp = ntpMsTime;
            total++;
            totalAccepted++;
            current++;
        }
        
        // Runs after the monitor is released, so slow listeners do not hold up other threads
        // calling the getters.
        notifyAccept(holder, acceptTime, ntpMsTime);
    }

	@NoMBean
    public void rejectConnection(ConnectionHolder holder, int reason, byte[] d) 
	{
    	// The reject path grabs with false, and records the reject only when that succeeds.
    	if (holder.grabConnection(false))
    		incrementReject(holder, reason, new Date(), System.currentTimeMillis(), d);
    	else 
    	{
	    	// Same branch as in acceptConnection: nothing is recorded, but d is XORed at offset 8
	    	// with a different sinfo key.
	    	byte[] xor0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",-24 - 33))).toByteArray();
	    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor0[(x+8)%xor0.length]); 
    	}
	}

	@NoMBean
    public void incrementReject(ConnectionHolder holder, int reason, final Date acceptTime, final long ntpMsTime, final byte[] d) 
	{
    	// Verifies before XORing, in the same order as incrementAccept, so the check sees the
    	// unmodified array.
    	verifyKey(d);
    	byte[] xor6 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",-25 - 23))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor6[(x+8)%xor6.length]);
		recordReject(holder, reason, acceptTime, ntpMsTime);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, final Date acceptTime, final long ntpMsTime) 
	{
        synchronized(this)
        {
        	lastConnectRejectedTime = acceptTime;
            lastConnectRejectedStamp = ntpMsTime;
            // reason indexes the length-2 arrays, so it must be 0 or 1.
            lastRejectedByReasonTime[reason] = acceptTime;
            lastRejectedByReasonStamp[reason] = ntpMsTime;
            rejectCountsByReason[reason]++;
            // total grows on both accepts and rejects, so after each record call total equals
            // totalAccepted plus totalRejected.
            total++;
            totalRejected++;
        }
        
        notifyReject(holder, reason, acceptTime, ntpMsTime);
    }
 
	@NoMBean
    public void disconnect(ConnectionHolder holder, byte[] d)
    {
    	// Unlike the accept and reject paths, disconnect runs verifyKey and the XOR before it asks
    	// the holder anything.
    	verifyKey(d);
    	byte[] xor6 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 118 - 6))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor6[(x+8)%xor6.length]); 
    	// Only when result[0] is true is a disconnect recorded; result[1] becomes wasCurrent,
    	// which decides whether current drops.
    	boolean[] result = holder.releaseConnection();
		if(result[0])
    	{
    		Date disconnectTime = new Date();
    		long ntpMsTime = System.currentTimeMillis();
    		recordDisconnect(holder, result[1], disconnectTime, ntpMsTime);
    	}
    }

    /**
     * Takes wasCurrent and both times from the caller instead of from the holder, but runs the
     * same verify-then-XOR steps.
     */
    @NoMBean
	public void decrement(ConnectionHolder holder, boolean wasCurrent, final Date disconnectTime, final long ntpMsTime, final byte[] d)
	{
    	verifyKey(d);
    	byte[] xor4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",11 * 35))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor4[(x+8)%xor4.length]);
    	recordDisconnect(holder, wasCurrent, disconnectTime, ntpMsTime);
	}
	
	@NoMBean
    private final void recordDisconnect(ConnectionHolder holder, boolean wasCurrent, final Date disconnectTime, final long ntpMsTime)
    {
        synchronized(this)
        {
    		lastDisconnectTime = disconnectTime;
    		lastDisconnectStamp = ntpMsTime;
        	// The last-disconnect time is updated even when wasCurrent is false; only the open
        	// count is left alone then.
        	if (wasCurrent)
        		current--;
        }
    	
        notifyDisconnect(holder, wasCurrent, disconnectTime, ntpMsTime);
    }
    
    /**
     * Getters are synchronized so 64-bit reads are never torn and always see the values written
     * under the same monitor.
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
     * reason must be 0 or 1, matching the array length.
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
     * Turns a Date into text using SystemUtils' default time zone and locale; a null Date gives
     * fixed placeholder text.
     */
    private final String formatDate(Date date)
    {
    	if (date == null)
    		return FileChunk.concat(-56 - 61,"");
    	
    	// FastDateFormat.getInstance returns a cached formatter that can be shared across threads,
    	// so none is kept in a field.
    	return FastDateFormat.getInstance(Base64.subSequence("",11 + 68), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
    }

    /**
     * Reports how long ago a stamp was, not when it happened. For example, a stamp 90000 ms before
     * now passes 90000 to StringUtils.stampToString; 0 gives fixed text.
     */
    private final String formatStamp(long stamp)
    {
    	if (stamp == 0)
    		return Base64.subSequence("",30 - -44);
    	
        return StringUtils.stampToString((System.currentTimeMillis()-stamp));
    }
}
