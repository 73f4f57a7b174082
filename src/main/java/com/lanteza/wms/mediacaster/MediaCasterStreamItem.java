/*
 * Manages the lifetime of one media caster stream. The caster is created lazily by the first
 * acquire, acquireAndRelease or registerPlayer call, after init has supplied its configuration.
 * Players and an acquire count keep the stream in use, and the periodic doWatchdog call shuts it
 * down once both are zero and the keep-alive time has passed since the last activity. Creation,
 * player registration and shutdown each report to the owning application instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = com.lanteza.io.FileChunk.concat((502/74), "");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>(); 
	/**
	 * Number of acquire calls not yet released; while it is above zero the watchdog will not shut
	 * the stream down.
	 */
	private int lockCount = 0;
	/**
	 * Millisecond timestamp of the last release, unregisterPlayer or acquireAndRelease. Zero means
	 * none has happened yet, which keeps the idle check in doWatchdog from firing.
	 */
	private long lastActivityTime = 0;
	/**
	 * Guards valid, players, lockCount, lastActivityTime and the mediaCaster reference; the string
	 * fields and shutdownOnRelease are read and written without it.
	 */
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	/**
	 * Must run before any call that may create the caster or run the watchdog, because those read
	 * mediaCasterItem and streamMap.
	 */
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster tmpMediaCaster = null;
		synchronized(lock)
		{
			tmpMediaCaster = mediaCaster;
		}
		return tmpMediaCaster;
	}
	/**
	 * Creation happens inside the lock, so concurrent callers all get the same single caster. With
	 * createOnNull false this only reads the current reference, which stays null until a creating
	 * call has run.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean createOnNull)
	{
		IMediaCaster tmpMediaCaster = null;
		synchronized(lock)
		{
			if (mediaCaster == null && createOnNull)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			tmpMediaCaster = mediaCaster;
		}
		return tmpMediaCaster;
	}
	
	/**
	 * Creates the caster on demand. The player is added to the local list only once, but the
	 * caster registration and the notification run on every call, outside the lock.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
		IMediaCaster tmpMediaCaster = getOrCreateMediaCaster(true);
		if(tmpMediaCaster == null)
			return;

		synchronized(lock)
		{
			if(!players.contains(player))
				players.add(player);
		}
		tmpMediaCaster.registerPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(tmpMediaCaster, player);
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster tmpMediaCaster = getOrCreateMediaCaster(false);
		if(tmpMediaCaster == null)
			return;
		
		synchronized(lock)
		{
			if(players.contains(player))
				players.remove(player);
			// Restarts the idle clock from the moment a player leaves.
			lastActivityTime = System.currentTimeMillis();
		}
		tmpMediaCaster.unregisterPlayer(player);
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(tmpMediaCaster, player);
	}
	
	/**
	 * Example: with keepAliveTime 30000 and the last activity 40000 ms ago, the stream shuts down
	 * here and true is returned. At 10000 ms ago, the caster's own watchdog result is returned
	 * instead. A non-positive keepAliveTime disables the idle shutdown.
	 */
	public boolean doWatchdog()
	{
		boolean shutdown = false;

		IMediaCaster tmpMediaCaster = getOrCreateMediaCaster(false);
		if(tmpMediaCaster == null)
			return shutdown;

		long now = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			if (    lockCount == 0 &&
					players.size() == 0 &&
					keepAliveTime > 0 &&
					lastActivityTime > 0 &&
					(now-lastActivityTime) > keepAliveTime)
			{
				shutdown = true;
				valid = false;
			}
		}
		
		if (shutdown)
		{
			shutdown(false);
		}
		else
		{
			shutdown = tmpMediaCaster.doWatchdog();
		}
		
		return shutdown;
	}
	
	public void reset()
	{
		IMediaCaster tmpMediaCaster = getOrCreateMediaCaster(false);
		if(tmpMediaCaster == null)
			return;
		
		tmpMediaCaster.forceReset();
	}
	
	/**
	 * valid is cleared and players emptied first. The caster shutdown and the destroy notification
	 * each swallow their own exceptions, so a failing shutdown still lets the notification run.
	 */
	public void shutdown(boolean useQueue)
	{
		IMediaCaster tmpMediaCaster = getOrCreateMediaCaster(false);
		if(tmpMediaCaster == null)
			return;

		synchronized(lock)
		{
			valid = false;
			players.clear();
		}

		try
		{
			tmpMediaCaster.shutdown(useQueue);
		}
		catch(Exception e) {}
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(tmpMediaCaster);
		}
		catch(Exception e) {}
	}
	
	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}
	
	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}
	/**
	 * Marks activity and ensures a caster exists without taking an acquire count, so the idle
	 * countdown starts from now.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}

		getOrCreateMediaCaster(true);
	}
	/**
	 * Each acquire must be matched by one release; the count blocks idle shutdown in between.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}

		getOrCreateMediaCaster(true);
	}
	/**
	 * Also stamps the activity time, so the keep-alive period is measured from the last release.
	 */
	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt() {
		return streamExt;
	}
	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	
	public boolean isShutdownOnRelease() {
		return shutdownOnRelease;
	}
	public void setShutdownOnRelease(boolean shutdownOnRelease) {
		this.shutdownOnRelease = shutdownOnRelease;
	}
	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

}
