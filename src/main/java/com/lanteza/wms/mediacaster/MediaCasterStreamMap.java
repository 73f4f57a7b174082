/*
 * Keeps a registry of live media casters for one application instance, keyed by an id string built
 * from stream name, packetizer and repeater. A second map links a per-player source key to the
 * caster id that player is registered with. Both maps are guarded by the application instance's
 * clients read/write lock, which this map shares with other users of that lock. The acquire
 * variants parse the stream name, build the id, get or create an item under the write lock and
 * then call acquire on it. Release, remove, the watchdog and shutdown take items back out, and
 * slow work such as validation and item shutdown runs outside the lock on copied lists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;
	/**
	 * Maps a caster id string to its item; an entry whose item reports not valid is replaced on
	 * the next get-or-create for that id.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasters = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a player source key (see streamSrcKey) to the caster id that player was last registered
	 * with; only positive keys are ever stored.
	 */
	private Map<Long, String> srcToMediaCasterIds = new HashMap<Long, String>();
	/**
	 * Not created here: it comes from the application instance in the constructor, so holding it
	 * also blocks other code using that clients lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented under the write lock for each new item, so the first item gets 1; the watchdog
	 * compares these numbers to tell a replaced item from the one it checked.
	 */
	private long uniqueIdCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}
	
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", -36 - 45)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}
	
	/**
	 * Runs each item's own watchdog and removes the items whose watchdog returns true. The
	 * snapshot is taken under the read lock and the checks run unlocked, so entries may be
	 * replaced meanwhile. For that reason an entry is deleted only if its unique id still matches
	 * the checked item. Example: item 4 under id "x" is flagged, but get-or-create has since
	 * stored item 7 under "x"; 7 != 4, so item 7 stays.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		lock.readLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(15 * 47, "")+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> invalid = new ArrayList<MediaCasterStreamItem>();
		if (items != null)
		{
			// If the application instance has a validator, it is told when a pass starts and
			// stops, bracketing the per-item watchdog calls.
			IMediaCasterValidateMediaCaster validate = appInstance.getMediaCasterValidator();
			if (validate != null)
				validate.onValidateMediaCastersStart(appInstance);
			
			// Find out which items should be removed
			for (MediaCasterStreamItem item : items)
			{
				if (item.doWatchdog())
					invalid.add(item);
			}
			
			if (validate != null)
				validate.onValidateMediaCastersStop(appInstance);
		}

		// The write lock is taken only when at least one item was flagged, so a pass with nothing
		// to remove needs only the read lock.
		if (invalid.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				// Do the removal in one write lock
				for (MediaCasterStreamItem item : invalid)
				{
					String mediaCasterId = item.getMediaCasterId();
					MediaCasterStreamItem _item = mediaCasters.get(mediaCasterId);
					if (_item != null && _item.getUniqueId() == item.getUniqueId())
						mediaCasters.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 55 * 15)+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock first, so later lookups no longer find the items,
	 * then shuts each item down outside the lock. A failure in one item's shutdown is logged and
	 * the loop moves on to the next item.
	 */
	public void shutdown(boolean immediate)
	{
		List<MediaCasterStreamItem> items = null;
		lock.writeLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>();
			items.addAll(mediaCasters.values());
			mediaCasters.clear();
			srcToMediaCasterIds.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(-38 - 59, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (items != null)
		{
			for (MediaCasterStreamItem item : items)
			{
				try
				{
					item.shutdown(immediate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(-23 - 6, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Builds the caster id from the player's parent stream name, packetizer and repeater; the
	 * definition argument is not used, so the same stream gives the same id whatever definition is
	 * passed.
	 */
	private final String toIdString(IMediaStreamPlay liveStreamPlay, MediaCasterItem mediaCasterDef)
	{
		IMediaStream stream = liveStreamPlay.getParent();
		String name = stream.getName();
		String packetizer = stream.getLiveStreamPacketizer();
		String repeater = stream.getLiveStreamRepeater();
		return MediaCasterItem.getIdString(name, packetizer, repeater);
	}
	
	/**
	 * Uses the same id rule as toIdString but from plain values; the definition argument is not
	 * used here either.
	 */
	private final String buildIdString(String name, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(name, packetizer, repeater);
	}
	
	/**
	 * Returns a copy of the keys taken under the read lock, so callers can iterate it without the
	 * lock; the order is the hash map's.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> streamNames = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			streamNames.addAll(mediaCasters.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 43 * 61)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return streamNames;
	}
	
	/**
	 * Under the write lock, returns the stored item for the id if it is still valid. Otherwise it
	 * builds a new item with the next unique id, initialises it and stores it in place of any
	 * stale entry. Exceptions are logged, not thrown.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String extension, MediaCasterItem mediaCasterDef, String packetizer, String repeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
			// if we found a old/stale object, null it out
			if (mediaCaster != null && !mediaCaster.isValid())
				mediaCaster = null;

			// if we didn't find one, then create it
			if (mediaCaster == null)
			{
				uniqueIdCounter += 1;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(mediaCasterId, extension, mediaCasterDef, this, packetizer, repeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 29 - -39)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return mediaCaster;
	}
		
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * This is a read-only lookup: it never creates an item and does not check validity, so it can
	 * return a stale item or null. The id is built as in acquire, but the extension and query part
	 * are not stripped from the name first.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String streamPacketizer, String streamRespeater)
	{
		String mediaCasterId = MediaCasterItem.getIdString(streamName, streamPacketizer, streamRespeater);
		MediaCasterStreamItem mediaCaster = null;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(233 / 42, "")+mediaCasterId+Base64.subSequence("", 28 - -4)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCaster;
	}
	
	public MediaCasterStreamItem acquire(String streamName)
	{
		// The String casts select the stream-type overload, so this resolves the definition from
		// the application's default stream type, not from a given definition.
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}

	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater)
	{
		// The cast also selects the stream-type overload, with a null type that falls back to the
		// application's stream type.
		return acquire(streamName, streamPacketizer, streamRepeater, (String)null);
	}
	
	/**
	 * Builds the id from the parsed name and gets or creates the item, then takes one reference
	 * with acquire, which the caller balances with a release. If no item comes back, nothing is
	 * acquired and null is returned.
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		// parts[0] is the bare name used for the id, and parts[1] is the extension handed to a
		// newly created item.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.concat(113 + 17, ""));
		streamName = parts[0];
		
		String extension = parts[1];

		if (streamName.indexOf(Base64.subSequence("", 29 - 27)) < 0)
		{
			int queryPos = streamName.indexOf("");
			if (queryPos >= 0)
			{
				streamName.substring(queryPos+1);
				streamName = streamName.substring(0,queryPos);
			}
		}

		String mediaCasterId = buildIdString(streamName, streamPacketizer, streamRepeater, mediaCasterDef);
		MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(mediaCasterId, extension, mediaCasterDef, streamPacketizer, streamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();
		return mediaCaster;
	}
	
	/**
	 * Resolves the item in the same way as the definition overload of acquire, but ends with the
	 * item's acquireAndRelease instead of acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String streamPacketizer, String streamRepeater, MediaCasterItem mediaCasterDef)
	{
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 63 - -31));
		streamName = parts[0];
		
		String extension = parts[1];

		if (streamName.indexOf(Base64.subSequence("", 63 * 49)) < 0)
		{
			int queryPos = streamName.indexOf("");
			if (queryPos >= 0)
			{
				streamName.substring(queryPos+1);
				streamName = streamName.substring(0,queryPos);
			}
		}

		String mediaCasterId = buildIdString(streamName, streamPacketizer, streamRepeater, mediaCasterDef);
		MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(mediaCasterId, extension, mediaCasterDef, streamPacketizer, streamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquireAndRelease();
		return mediaCaster;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}
	
	/**
	 * Resolves the caster definition in three steps: the stream type (defaulting to the
	 * application's) gives a stream definition, its properties give a caster type name, and that
	 * name gives a definition from the vhost caster list. A missing link at any step is logged and
	 * null is returned without touching the map.
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamPacketizer, String streamRepeater, String streamType)
	{
		MediaCasterStreamItem mediaCaster = null;

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.concat(1032 / 223, ""));
		streamName = parts[0];
		
		String extension = parts[1];

		if (streamName.indexOf(FileChunk.concat(1211 / 179, "")) < 0)
		{
			int queryPos = streamName.indexOf("");
			if (queryPos >= 0)
			{
				streamName.substring(queryPos+1);
				streamName = streamName.substring(0,queryPos);
			}
		}
		
		IVHost vhost = appInstance.getVHost();
		if (streamType == null)
			streamType = appInstance.getStreamType();
		
		StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(-6 - 52, "")+streamType);
			return mediaCaster;	
		}
		
		String mediaCasterType = null;
		
		WMSProperties streamProperties = streamItem.getProperties();
		
		// If the stream definition has no properties, the type stays null and the following check
		// returns null.
		if (streamProperties != null)
			mediaCasterType = streamProperties.getPropertyStr(Base64.subSequence("", 319 / 60), mediaCasterType);
			
		if (mediaCasterType == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 459 / 77)+streamType);
			return mediaCaster;	
		}
		
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(1334 / 236, "")+mediaCasterType);
			return mediaCaster;	
		}
		

		String mediaCasterId = buildIdString(streamName, streamPacketizer, streamRepeater, mediaCasterItem);
		mediaCaster = getOrCreateMediaCaster(mediaCasterId, extension, mediaCasterItem, streamPacketizer, streamRepeater);
		if (mediaCaster != null)
			mediaCaster.acquire();
		return mediaCaster;
	}
	
	/**
	 * Drops one reference without taking the lock and never removes the entry; removal is left to
	 * paths such as release(item, true).
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem)
	{
		mediaCasterStreamItem.release();
	}
	
	/**
	 * When remove is set, the item is marked invalid, dropped from the map and then shut down
	 * outside the write lock, but only if its lock count is zero after this release. Example: with
	 * count 2, a release leaves 1 and the item stays; with count 1 it reaches 0 and the item is
	 * removed and shut down.
	 */
	public void release(MediaCasterStreamItem mediaCasterStreamItem, boolean remove)
	{
		boolean shutdown = false;
		lock.writeLock().lock();
		try
		{
			mediaCasterStreamItem.release();
			if (remove)
			{
				if (mediaCasterStreamItem.getLockCount() == 0)
				{
					mediaCasterStreamItem.setValid(false);
					mediaCasters.remove(mediaCasterStreamItem.getMediaCasterId());
					shutdown = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(86 + 28, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (shutdown)
			mediaCasterStreamItem.shutdown(false);
	}
	
	/**
	 * Removes by id alone, so whatever item is currently stored under that id goes, even if it is
	 * not the one passed. The item is neither marked invalid nor shut down.
	 */
	public void remove(MediaCasterStreamItem stream)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasters.remove(stream.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 17 * 57)+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Non-positive keys, including the -1 from streamSrcKey when there is no stream, are never
	 * stored, so they return null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long uniqueId)
	{
		if (uniqueId <= 0)
			return null;
		
		String streamIdString = null;
		lock.readLock().lock();
		try
		{
			Long LSrc = new Long(uniqueId);
			streamIdString = srcToMediaCasterIds.get(LSrc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 14 - -55)+e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return streamIdString;
	}

	/**
	 * Overwrites any earlier id for the same key; non-positive keys are ignored.
	 */
	public void addStreamSrcToMediaCaster(long uniqueId, String streamIdString)
	{
		if (uniqueId <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			Long LSrc = new Long(uniqueId);
			srcToMediaCasterIds.put(LSrc,streamIdString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(37 * 43, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long uniqueId)
	{
		if (uniqueId <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			Long LSrc = new Long(uniqueId);
			srcToMediaCasterIds.remove(LSrc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.concat(100 + 30, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Adds the client id shifted into the high 32 bits to the stream's source value, so equal
	 * source values from different clients give different keys. Example: src 5 with client 3 gives
	 * 3 * 2^32 + 5 = 12884901893. It returns -1 if the player or its parent stream is null, and
	 * just the source value if there is no client.
	 */
	private final long streamSrcKey(IMediaStreamPlay liveStreamPlay)
	{
		long streamSrc = -1;
		if (liveStreamPlay != null)
		{
			IMediaStream stream = liveStreamPlay.getParent();
			if (stream != null)
			{
				streamSrc = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
				{
					int clientId = client.getClientId();
					streamSrc += (((long)clientId) << 32);
				}
			}
		}
		return streamSrc;
	}
	
	/**
	 * Treats null as unequal even to null, so registerPlayer re-registers whenever either id is
	 * null.
	 */
	private final boolean equalsNonNull(String v1, String v2)
	{
		if (v1 == null)
			return false;
		if (v2 == null)
			return false;
		return v1.equals(v2);
	}
	
	/**
	 * Moves a player to the caster that matches its current stream name, packetizer and repeater.
	 * If its key maps to a different id, it unregisters the player from that item, registers it
	 * with the new one and records the new id. If the id is unchanged, nothing happens. Both
	 * lookups use get-or-create, so the old id can create a fresh item just to unregister the
	 * player from it.
	 */
	public void registerPlayer(IMediaStreamPlay liveStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = streamSrcKey(liveStreamPlay);
		String existingId = streamSrcToMediaCaster(streamSrcKey);
		String newId = toIdString(liveStreamPlay, mediaCasterDef);
		String extension = liveStreamPlay.getParent().getExt();
		String packetizer = liveStreamPlay.getParent().getLiveStreamPacketizer();
		String repeater = liveStreamPlay.getParent().getLiveStreamRepeater();

		if (!equalsNonNull(existingId, newId))
		{
			MediaCasterStreamItem item = null;
			if (existingId != null)
			{
				item = getOrCreateMediaCaster(existingId, extension, mediaCasterDef, packetizer, repeater);
				if (item != null)
					item.unregisterPlayer(liveStreamPlay);
			}

			item = getOrCreateMediaCaster(newId, extension, mediaCasterDef, packetizer, repeater);
			if (item != null)
				item.registerPlayer(liveStreamPlay);
				
			// With a non-positive key the id is not recorded, so every later call for that player
			// registers it again.
			addStreamSrcToMediaCaster(streamSrcKey, newId);
		}
	}
	
	/**
	 * Unregisters the player from the item for its current id, not the recorded one, then clears
	 * the key mapping. Like registerPlayer, it can create an item for that id if no valid one
	 * exists.
	 */
	public void unregisterPlayer(IMediaStreamPlay liveStreamPlay, MediaCasterItem mediaCasterDef)
	{
		long streamSrcKey = streamSrcKey(liveStreamPlay);
		String id = toIdString(liveStreamPlay, mediaCasterDef);
		String extension = liveStreamPlay.getParent().getExt();
		String packetizer = liveStreamPlay.getParent().getLiveStreamPacketizer();
		String repeater = liveStreamPlay.getParent().getLiveStreamRepeater();

		MediaCasterStreamItem item = getOrCreateMediaCaster(id, extension, mediaCasterDef, packetizer, repeater);
		if (item != null)
			item.unregisterPlayer(liveStreamPlay);
		
		clearStreamSrcToMediaCaster(streamSrcKey);
	}

}
