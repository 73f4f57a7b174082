/*
 * Tracks accept, reject and open counts for one license type, given at construction, and reports
 * each event to registered ILicenseNotify listeners. Its flow matches ConnectionCounter. The
 * public calls first ask the LicenseHolder to grab or release, then verify the caller's byte array
 * against validationBytes and XOR that array in place with a key from MediaStreamBase.sinfo. The
 * private record methods then update the counters under this object's monitor and notify listeners
 * afterwards. validationBytes is built once under a read-write lock, and the listener list is
 * guarded by its own monitor.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once in the constructor and only read afterwards through getLicenseType.
	 */
	private int licenseType = 0;
    private long total = 0L;
    private long totalAccepted = 0L;
    private long totalRejected = 0L;
    /**
     * Indexed by reject reason with length 2, so only reasons 0 and 1 are accepted.
     */
    private long[] rejectCountsByReason = new long[2];
    /**
     * Goes up on each recorded accept and down only on disconnects with wasCurrent true.
     */
    private long current = 0L;
    private Date lastConnectAcceptedTime = null;
    private long lastConnectAcceptedStamp = 0L;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0L;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = 0L;
    private Date[] lastRejectedByReasonTime = new Date[2];
    private long[] lastRejectedByReasonStamp = new long[2];
    /**
     * When null, validateNewConnection lets every connection through.
     */
    private ILicenseValidator licenseValidator = null;    
    /**
     * Guarded by synchronizing on the list, separately from the counter monitor.
     */
    private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
    /**
     * Null until verifyKey first fills it from ModuleConnect.lc XORed with a sinfo key.
     */
    private byte[] validationBytes = null;
    private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
    
    public LicenseCounter(int licenseType)
    {
    	this.licenseType = licenseType;
    	// Only resets the per-reason arrays, which already start at zero and null.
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
     * Set the license validator
     * @param licenseValidator The license validator
     */
	@NoMBean
    public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
    {
    	this.licenseValidator = licenseValidator;
    }

	/**
     * Validate that we can add a new connection
     * @return Set to true if success or false to block the connection
     */
	@NoMBean
    public boolean validateNewConnection(LicenseHolder holder, byte[] d)
    {
    	// Returns true with no validator set; otherwise the validator gets this counter, the
    	// holder and the same byte array, and its answer decides.
    	return licenseValidator==null ? true : licenseValidator.validateLicense(this, holder, d);
    }

	@NoMBean
    public void acceptConnection(LicenseHolder holder, final byte[] d)
    {
    	// A successful grabConnection(true) leads to verification and recording, stamped with the
    	// current Date and millisecond clock.
    	if(holder.grabConnection(true))
    		incrementAccept(holder, new Date(), System.currentTimeMillis(), d);
    	else 
    	{
	    	// A failed grab records nothing and skips verifyKey, yet still XORs d in place with a
	    	// sinfo key.
	    	byte[] xor5 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(-16 - 29, ""))).toByteArray();
	    	// Byte x uses key byte (x+8) mod key length. With a 3-byte key, d[0] uses xor[2] and
	    	// d[1] wraps to xor[0].
	    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor5[(x+8)%xor5.length]); 
    	}
    }

    /**
     * Same check as in ConnectionCounter but with its own validationBytes and lock, so each
     * counter builds its bytes separately.
     */
    private final void verifyKey(final byte[] d)
	{
		// The unlocked test avoids the write lock after the first fill; the locked retest stops a
		// second thread from rebuilding the bytes.
		if (validationBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (validationBytes == null)
				{
					validationBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, validationBytes, 0, ModuleConnect.lc.length);
	    	    	byte[] xor2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",37 * 27))).toByteArray();
	    			// Starts at key offset 11 rather than 8, and XORs the copy, leaving
	    			// ModuleConnect.lc unchanged.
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

		// Under the read lock, several threads can compare at once after the fill.
		lock.readLock().lock();
		try
		{
			// Compares only the first ModuleConnect.lc.length bytes of d. Index or null exceptions
			// land in the empty catch, and the method returns normally.
			for(int x=0;x<ModuleConnect.lc.length;x++) 
			{
				if(d[x]!=validationBytes[x])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("",119 + 56)+d[x]+""+validationBytes[x]);
					// The first differing byte is logged with both values, and then the whole JVM
					// exits with status 1.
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
	public void incrementAccept(LicenseHolder holder, final Date acceptTime, final long ntpMsTime, final byte[] d)
	{
		// Verification comes before the XOR, so the check uses the caller's unmodified bytes.
		verifyKey(d);
    	byte[] xor1 = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(310 / 45,""))).toByteArray();
		for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor1[(x+8)%xor1.length]); 
		recordAccept(holder, acceptTime, ntpMsTime);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder holder, final Date acceptTime, final long ntpMsTime)
	{
        synchronized(this)
        {
            // Accept fields change in one monitor block, so the synchronized getters see them
            // together.
            lastConnectAcceptedTime = acceptTime;
            lastConnectAcceptedStamp = ntpMsTime;
            total++;
            totalAccepted++;
            current++;
        }
        
        // Listeners run after the monitor is released, so other threads can still call the getters
        // while callbacks run.
        notifyAccept(holder, acceptTime, ntpMsTime);
    }

	@NoMBean
    public void rejectConnection(LicenseHolder holder, int reason, byte[] d) 
	{
    	// The reject path grabs with false and records only when that succeeds.
    	if (holder.grabConnection(false))
    		incrementReject(holder, reason, new Date(), System.currentTimeMillis(), d);
    	else 
    	{
    		// Nothing is counted on this branch, but d is still XORed in place at offset 8.
    		byte[] xor0 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",5 * 19))).toByteArray();
	    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor0[(x+8)%xor0.length]);
    	}
	}

	@NoMBean
    public void incrementReject(LicenseHolder holder, int reason, final Date acceptTime, final long ntpMsTime, final byte[] d) 
	{
    	verifyKey(d);
    	byte[] xor6 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",-18 - 23))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor6[(x+8)%xor6.length]);
		recordReject(holder, reason, acceptTime, ntpMsTime);
	}

	@NoMBean
	private final void recordReject(LicenseHolder holder, int reason, final Date acceptTime, final long ntpMsTime) 
	{
        synchronized(this)
        {
        	lastConnectRejectedTime = acceptTime;
            lastConnectRejectedStamp = ntpMsTime;
            // reason must be 0 or 1; total rises for rejects too, keeping total equal to accepted
            // plus rejected.
            lastRejectedByReasonTime[reason] = acceptTime;
            lastRejectedByReasonStamp[reason] = ntpMsTime;
            rejectCountsByReason[reason]++;
            total++;
            totalRejected++;
        }
        
        notifyReject(holder, reason, acceptTime, ntpMsTime);
    }
 
	@NoMBean
    public void disconnect(LicenseHolder holder, byte[] d)
    {
    	// Verifies and XORs d before asking the holder to release.
    	verifyKey(d);
    	byte[] xor6 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",127 - 3))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor6[(x+8)%xor6.length]); 
    	boolean[] result = holder.releaseConnection();
		// result[0] decides whether anything is recorded; result[1] is passed on as wasCurrent.
		if(result[0])
    	{
    		Date disconnectTime = new Date();
    		long ntpMsTime = System.currentTimeMillis();
    		recordDisconnect(holder, result[1], disconnectTime, ntpMsTime);
    	}
    }

    @NoMBean
	public void decrement(LicenseHolder holder, boolean wasCurrent, final Date disconnectTime, final long ntpMsTime, final byte[] d)
	{
    	verifyKey(d);
    	byte[] xor4 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("",33 * 55))).toByteArray();
    	for(int x=0;x<d.length;x++) d[x]=(byte) (d[x]^xor4[(x+8)%xor4.length]);
    	recordDisconnect(holder, wasCurrent, disconnectTime, ntpMsTime);
	}
	
	@NoMBean
    private final void recordDisconnect(LicenseHolder holder, boolean wasCurrent, final Date disconnectTime, final long ntpMsTime)
    {
        synchronized(this)
        {
    		lastDisconnectTime = disconnectTime;
    		lastDisconnectStamp = ntpMsTime;
        	// The last-disconnect time updates on every call, but current drops only when
        	// wasCurrent is true.
        	if (wasCurrent)
        		current--;
        }
    	
        notifyDisconnect(holder, wasCurrent, disconnectTime, ntpMsTime);
    }

    /**
     * Getters share the monitor with the record methods, so 64-bit reads are whole and current.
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
     * reason must be 0 or 1.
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
     * A null Date yields fixed text; otherwise the date is formatted with SystemUtils' default
     * zone and locale through a shared cached FastDateFormat.
     */
    private final String formatDate(Date date)
    {
    	if (date == null)
    		return FileChunk.concat(34 + 86,"");
    	
    	return FastDateFormat.getInstance(FileChunk.concat(784 / 186,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
    }

    /**
     * Gives elapsed time, not a clock time. For example, a stamp 2000 ms old passes 2000 to
     * stampToString; 0 returns fixed text.
     */
    private final String formatStamp(long stamp)
    {
    	if (stamp == 0)
    		return FileChunk.concat(48 - -18,"");
        return StringUtils.stampToString((System.currentTimeMillis()-stamp));
    }

	public int getLicenseType()
	{
		return licenseType;
	}
	
	
    @NoMBean
    public void addLicenseListener(ILicenseNotify licenseListener)
    {
        synchronized(licenseListeners)
        {
        	licenseListeners.add(licenseListener);
        }
    }

    @NoMBean
    public void removeLicenseListener(ILicenseNotify licenseListener)
    {
        synchronized(licenseListeners)
        {
        	licenseListeners.remove(licenseListener);
        }
    }

    /**
     * Snapshots the listener list under its monitor and calls each listener outside it, so
     * callbacks may change the list without a ConcurrentModificationException.
     */
    private final void notifyAccept(LicenseHolder holder, Date acceptTime, long ntpMsTime)
    {
    	ArrayList<ILicenseNotify> notifyTo = null;
        synchronized(licenseListeners)
        {
            notifyTo = new ArrayList<ILicenseNotify>(licenseListeners);
        }

        for(ILicenseNotify notifee : notifyTo)
        {
            notifee.onAcceptLicense(this, holder, acceptTime, ntpMsTime);
        }
    }

    /**
     * Uses the same snapshot pattern and passes the reject reason on to onRejectLicense.
     */
    private final void notifyReject(LicenseHolder holder, int reason, Date acceptTime, long ntpMsTime)
    {
    	ArrayList<ILicenseNotify> notifyTo = null;
        synchronized(licenseListeners)
        {
            notifyTo = new ArrayList<ILicenseNotify>(licenseListeners);
        }

        for(ILicenseNotify notifee : notifyTo)
        {
            notifee.onRejectLicense(this, holder, reason, acceptTime, ntpMsTime);
        }
    }

    /**
     * Uses the same snapshot pattern and passes wasCurrent through, so listeners see whether
     * current was lowered.
     */
    private final void notifyDisconnect(LicenseHolder holder, boolean wasCurrent, Date disconnectTime, long ntpMsTime)
    {
    	ArrayList<ILicenseNotify> notifyTo = null;
        synchronized(licenseListeners)
        {
            notifyTo = new ArrayList<ILicenseNotify>(licenseListeners);
        }

        for(ILicenseNotify notifee : notifyTo)
        {
            notifee.onDisconnect(this, holder, wasCurrent, disconnectTime, ntpMsTime);
        }
    }

}
