/*
 * Keeps the registry for one application instance: media streams, names of published streams,
 * named groups of stream names, live packetizers, DVR recorders, and license holders for streams
 * and packetizers. Each stream is stored under a 64-bit key that packs a client or connection id
 * into the upper 32 bits above a stream index. Index allocation and packetizer and recorder
 * creation probe under a read lock or monitor and then check again before they insert; factory
 * calls, hooks and listener calls run outside the locks. Play-side fan-out for publish, unpublish
 * and data broadcast takes a snapshot of the streams, picks the playing ones by name, and queues a
 * response on each connected client. Exceptions inside locked sections are logged at info level,
 * and the method then returns its default value.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The application instance given at construction may be null. Stream creation and destruction then
 * skip the module hooks and listener calls, and the name getters return fixed fallback strings.
 */
public class MediaStreamMap {
	/**
	 * Class literal used as the logger key in getDvrRecorders; it is set in the static block
	 * below.
	 */
	private static final Class<MediaStreamMap> ownClass;

	/**
	 * Equals 0x10000, one more than the largest index that getNextStreamIndex() can return after
	 * masking with 0xFFFF.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	
	static {
		ownClass = MediaStreamMap.class;
	};
	
	/**
	 * Stream table keyed by (owner id << 32) + stream index, where the owner is a client or a net
	 * connection; a stream with no owner uses the bare index. A key mapped to null is an index
	 * reserved by getNextStreamIndex that has no stream yet. Guarded by streamLock.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published name to its stream, guarded by streamNamesLock; a name maps to at most one
	 * stream, the one set last.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream key and license type; destroyStream drops the entry together with
	 * the stream. Guarded by streamLock.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>(); 
	/**
	 * License holders per packetizer object and type, also guarded by streamLock and cleared when
	 * the packetizer is removed.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Reverse index from a stream name to every group that lists it. It is created lazily together
	 * with nameGroups and guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id to hand out. It starts at 1 and only advances under the streamNamesLock write
	 * lock, so ids from addNameGroup and getNextNameGroupId do not repeat.
	 */
	protected long nameGroupId = 1;
	
	/**
	 * Guards streams, streamLicenses and packetizerLicenses.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Listeners are added, removed and copied under this list's own monitor.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind the ownerless index allocator. Only its low 16 bits are used, so the index
	 * wraps every 65536 increments.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Keyed by packetizer name + stream name and guarded by synchronizing on the map itself, which
	 * getLiveStreamPacketizerLock exposes.
	 */
	protected Map<String,ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String,ILiveStreamPacketizer>();
	/**
	 * DVR recorders, keyed the same way as packetizers and guarded by the map's own monitor.
	 */
	protected Map<String,ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String,ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	/**
	 * Exposed so callers can hold the stream table lock across several steps of their own.
	 */
	public WMSReadWriteLock getStreamListLock() {
		return this.streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock() {
		return this.streamNamesLock;
	}

	/**
	 * Returns a copy of the published names. The result stays null if the copy throws, so callers
	 * must handle null.
	 */
	public List<String> getPublishStreamNames() {
		List<String> publishStreamNames = null;

		streamNamesLock.readLock().lock();
		try
		{
			publishStreamNames = new ArrayList<String>(this.streamNames.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(97 + 84, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return publishStreamNames;
	}
	
	/**
	 * Copies the stream values under the read lock, then drops the null reservation entries
	 * outside the lock.
	 */
	public List<IMediaStream> getStreams() {
		List<IMediaStream> streamlist = new ArrayList<IMediaStream>();
		
		streamLock.readLock().lock();
		try
		{
			streamlist.addAll(this.streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(7 * 15, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Walking from the end stops each remove(i) from shifting elements that have not been
		// checked yet.
		for (int i=streamlist.size()-1; i>=0; i--)
		{
			if (streamlist.get(i) == null)
				streamlist.remove(i);
		}
		
		return streamlist;
	}

	/**
	 * Lookup only: it passes create=false, so the result comes from the client's stream cache.
	 */
	public IMediaStream getStream(IClient client, int index)
	{
		return getStream(client,index,false);
	}

	/**
	 * Gets or creates a stream under the bare index, with no owner bits, and uses the given stream
	 * type for the factory.
	 */
	public IMediaStream getStreamClientless(int index, String streamType)
	{
		IMediaStream mediaStream = null;

		streamLock.readLock().lock();
		try
		{
			mediaStream = this.streams.get(new Long(index));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 91 + 64) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
				
		if (mediaStream == null)
		{
			// The factory receives this map, so the new stream can reach back to it.
			mediaStream = MediaStreamFactory.createStream(streamType, this, index);
		
			streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(index), mediaStream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(429 / 103, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		
		}
		
		// The module hook and the listeners run here whether the stream was just created or was
		// already present.
		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(mediaStream);
			this.notifyMediaStreamCreate(mediaStream);
		}

		return mediaStream;
	}
	
	/**
	 * Gets a client-owned stream, and creates it when create is true and none is stored.
	 */
	public IMediaStream getStream(IClient client, int index, boolean create)
	{
		IMediaStream mediaStream = null;
		long theIndex = index;

		// Key example: client id 3 and index 5 give 3 * 2^32 + 5 = 12884901893. A null client uses
		// the bare index.
		if (client != null)
			theIndex = ((long)client.getClientId() << 32) + index;
		
		streamLock.readLock().lock();
		try
		{
			mediaStream = this.streams.get(new Long(theIndex));
			// Without create, the answer comes from the client's own stream cache instead of the
			// shared table; that cache is guarded by its own monitor.
			if (!create)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					mediaStream = streamCache.get(new Long(theIndex));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 127 + 50) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creation path: the stream type starts as a fixed name and is replaced by the client's
		// type when the client has one.
		if (mediaStream == null && create)
		{
			String streamType = FileChunk.concat(1262 / 208, "");
			String clientStreamType = (client != null) ? client.getStreamType() : null;
			if (clientStreamType != null)
				streamType = clientStreamType;

			// The factory receives the plain index. The owner bits live only in the map key and
			// are rebuilt later through getClient() in streamToIndex.
			mediaStream = MediaStreamFactory.createStream(streamType, this, index);

			// The put overwrites any entry at this key, including a null reservation made by
			// getNextStreamIndex(client).
			streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(theIndex), mediaStream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 315 / 69) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// Client settings are copied onto the new stream before it is registered. The stream
			// is then added to the client's cache under the same composite key used in the table,
			// so removeStream(client, index) can clear both.
			if (client != null)
			{
				mediaStream.setBufferTime(client.getBufferTime());
				mediaStream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				mediaStream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				
				((Client)client).registerStream(mediaStream);
				
				mediaStream.setClient(client);
				
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(theIndex), mediaStream);
				}
			}
			// On this path the hooks and listeners run only for newly created streams, after the
			// client wiring is done.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(mediaStream);
				this.notifyMediaStreamCreate(mediaStream);
			}
		}

		return mediaStream;
	}
	
	/**
	 * Lookup only on the connection-owned key; it never creates.
	 */
	public IMediaStream getStream(INetConnection netConnection, int index)
	{
		return getStream(netConnection,index,false);
	}
	
	/**
	 * Gets a stream keyed by connection id << 32 + index, and creates it when asked. With a
	 * connection, the factory builds it from the connection's stream type or a default. Without
	 * one, a class is loaded by name through reflection and given the index as its src.
	 */
	public IMediaStream getStream(INetConnection netConnection, int index, boolean create)
	{
		IMediaStream mediaStream = null;
		
		long theIndex = index;
		
		if (netConnection != null)
			theIndex = ((long)netConnection.getNetConnectionId() << 32) + index;
		
		streamLock.readLock().lock();
		try
		{
			mediaStream = streams.get(new Long(theIndex));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 19 * 15) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
			
		if (mediaStream == null && create)
		{
			if (netConnection != null)
			{
				String streamType = Base64.subSequence("", 1470 / 236);
				String connectionStreamType = netConnection.getStreamType();
				if (connectionStreamType != null)
					streamType = connectionStreamType;
				
				mediaStream = MediaStreamFactory.createStream(streamType, this, index);
			}
			else
			{
				// Failures to load or instantiate the class are swallowed without logging.
				try
				{
					Class<?> psClass = Class.forName(FileChunk.concat(82 + 84, ""));
					if (psClass != null)
					{
						mediaStream = (IMediaStream)psClass.newInstance();
					}
				} catch (Exception e) {}
				mediaStream.setSrc(index);
			}
			
			
			streamLock.writeLock().lock();
			try
			{
				this.streams.put(new Long(theIndex), mediaStream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 1281 / 220) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// The connection records the stream so that destroyStream can unregister it later.
			if (netConnection != null)
			{
				netConnection.registerStream(mediaStream);
			}
			
			// Only the module hook runs on this path; registered IMediaStreamNotify listeners are
			// not called.
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(mediaStream);

		}

		return mediaStream;
	}
	
	/**
	 * Looks up a published stream by name and returns null when the name is not set.
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream mediaStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			mediaStream = this.streamNames.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 6 + 31) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return mediaStream;
	}
	
	/**
	 * Maps the name to the stream, replacing any stream already published under that name.
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			this.streamNames.put(name, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -19 - 59) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}					
	}
	
	/**
	 * Removes the name whichever stream holds it; clearStreamName(name, stream) removes it only
	 * for a matching stream.
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			this.streamNames.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(-29 - -60, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}			
	}
	
	/**
	 * Rebuilds the table key for a stream from its src and its client. A stream without a client
	 * maps to its bare src, so a connection-owned stream yields its index without the connection
	 * bits.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamId = stream.getSrc();
		
		// Client streams carry the client id in the upper 32 bits
		IClient client = stream.getClient();
		if (client != null)
		{
			streamId = ((long)client.getClientId() << 32) + streamId;
		}
		
		return streamId;
	}
	
	/**
	 * Removes the name only while it is held by a stream with the same key as the one given. A
	 * stream that has since been replaced under that name therefore cannot clear its successor's
	 * entry.
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream cstream = this.streamNames.get(name);
			if (cstream != null)
			{	
				if (this.streamToIndex(stream) == this.streamToIndex(cstream))
					this.streamNames.remove(name);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 89 + 97) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}						
	}
	
	/**
	 * Finds the lowest free index above 0 for this connection and reserves it by storing null at
	 * its key. The read-locked check skips taken keys cheaply. The write-locked check is needed
	 * because another thread may claim the same key between the two locks. Example: with indexes 1
	 * and 2 taken, values 1 and 2 are skipped and 3 is reserved and returned.
	 */
	public int getNextStreamIndex(INetConnection netConn)
	{
		int value = 0;
		while (true)
		{
			Long index = (long)netConn.getNetConnectionId() << 32;
			index += ++value;
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -31 - -6) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
				
			// A null index means the key is taken, so the next value is tried.
			if (index == null)
				continue;
				
			streamLock.writeLock().lock();
			try
			{
				// Checks again under the write lock before reserving.
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 37 * 27) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
				
			if (index != null)
				break;
		}
		return value;
	}

	/**
	 * Same allocation as the connection variant but keyed by client id. getStream(client, index,
	 * true) later fills the reserved null entry.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int value = 0;
		while (true)
		{
			Long index = (long)client.getClientId() << 32;
			index += ++value;
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -17 - 32) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (index == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(index))
					index = null;
				else
					streams.put(index, null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 42 - -18) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (index != null)
				break;
		}
		return value;
	}
	
	/**
	 * Allocates an ownerless index in 1..65535 from the shared counter, skipping 0 and any key in
	 * use, and reserves it with a null entry. Example: counter values 65535, 65536 and 65537 mask
	 * to 65535, 0 and 1, and the 0 is skipped. Unlike the per-owner variants, it continues from
	 * the last counter value instead of scanning from 1.
	 */
	public int getNextStreamIndex()
	{
		int value = 0;
		while (true)
		{
			long tumble = 0xFFFFL;
			int index = (int)(nextStreamId.incrementAndGet() & tumble);
			if (index == 0)
				continue;
			Long theindex = (long)index;
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(theindex))
					theindex = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 111 + 59) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			
			if (theindex == null)
				continue;
			
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(theindex))
					theindex = null;
				else
					streams.put(theindex, null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 54 - -18) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if (theindex != null)
			{
				value = index;
				break;
			}
		}
		return value;
	}
	
	/**
	 * Counts table entries, including null reservations that have no stream yet.
	 */
	public int getCount()
	{
		int count = 0;
		streamLock.readLock().lock();
		try
		{
			count = streams.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(23 * 59, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		return count;
	}
	
	/**
	 * Destroys the stream at connection id << 32 + index. The string passed only appears in the
	 * warning logged when no stream is found.
	 */
	public void removeStream(INetConnection netConn, int index)
	{
		long theIndex = ((long)netConn.getNetConnectionId() << 32) + index;
		destroyStream(theIndex, FileChunk.concat(230 / 70, ""));
	}
	
	/**
	 * Drops the entry from the client's cache before destroying the stream, so a lookup without
	 * create can no longer return it.
	 */
	public void removeStream(IClient client, int index)
	{
		long theIndex = ((long)client.getClientId() << 32) + index;
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(theIndex));
		}
		destroyStream(theIndex, Base64.subSequence("", 1314 / 222));
	}
	
	/**
	 * Destroys an ownerless stream keyed by the bare index.
	 */
	public void removeStream(int index)
	{
		destroyStream(index, FileChunk.concat(-33 - -20, ""));
	}
	
	/**
	 * Tears down one stream. It looks the stream up under the read lock, then runs the destroy
	 * hook and listeners and shuts the stream down outside the lock, so callbacks may use this
	 * map. Next it removes the entry and its licenses under the write lock and releases the
	 * licenses outside it. The entry is removed even when no stream was found, which also clears a
	 * null reservation.
	 */
	private final void destroyStream(long theIndex, String clientId)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(theIndex));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(12 + 82, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
				
		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}
		else
		{
			// Warns with the caller's label and the key.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(FileChunk.concat(25 * 59, "") + clientId + Base64.subSequence("", 6 + 97) + theIndex);
		}

		Map<Integer, LicenseHolder> license = null;
		
		Long theindex = new Long(theIndex);

		streamLock.writeLock().lock();
		try
		{
			streams.remove(theindex);
			license = streamLicenses.remove(theindex);
		}	
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", -22 - -14) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
			
		// Licenses are released only after the write lock is dropped. releaseLicenses takes the
		// server-wide counter monitor for each type.
		if (license != null)
		{
			this.releaseLicenses(license);
		}

		// Unregisters the stream from its client (registration, play list and publish list) and
		// from its connection, then logs an info entry with status 200 and the stream's src.
		if (stream != null)
		{
			Client client = (Client)stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
			{
				netConnection.unregisterStream(stream);
			}
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.subSequence("", 41 * 11), "", 200, stream.getSrc()+"");
		}
		
	}

	/**
	 * Falls back to a fixed string when there is no application instance.
	 */
	public String getAppName()
	{
		if (appInstance != null)
		{
			return appInstance.getApplication().getName();
		}
		return FileChunk.concat(11 * 7, "");
	}
	/**
	 * Falls back to a fixed string when there is no application instance.
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
		{
			return appInstance.getName();
		}
		return Base64.subSequence("", 1348 / 249);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
		{
			return appInstance.getVHost();
		}
		
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	/**
	 * Sends unpublish notices to players only while the given stream still owns its name in
	 * streamNames, compared by table key.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean unpublish = false;
		String streamName = stream.getName();
		IMediaStream cstream = null;

		streamNamesLock.readLock().lock();
		try
		{
			cstream = this.streamNames.get(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 37 * 51) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
			
		if (cstream != null)
		{
			unpublish = this.streamToIndex(cstream) == this.streamToIndex(stream);
		}
		
		if (unpublish)
			this.notifyPlayUnpublish(streamName);
	}
	
	/**
	 * Returns the streams playing under the given name. The table is copied under the read lock
	 * and filtered outside it, and null reservations are skipped.
	 */
	private final List<IMediaStream> getPlayStreamsByName(String name)
	{
		List<IMediaStream> streamlist = new ArrayList<IMediaStream>();

		List<IMediaStream> streamlist2 = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			streamlist2.addAll(this.streams.values());
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(24 - 18, "") + e.toString()); }
		finally { streamLock.readLock().unlock(); }

		for (int i=0;i<streamlist2.size();i++)
		{
			IMediaStream stream = streamlist2.get(i);
			if (stream != null && stream.isPlay() && stream.getName().equals(name))
				streamlist.add(stream);
		}
		streamlist2.clear();
		streamlist2 = null;
		
		return streamlist;
	}
	
	/**
	 * For every player of the name, resets its player. When the player's client is connected, it
	 * also queues a status message with four body fields, the last being the client id as a
	 * double. The message goes onto the client's response list and is not sent here.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streamlist = getPlayStreamsByName(streamName);
		
		for (int i=0;i<streamlist.size();i++)
		{
			IMediaStream mediaStream = streamlist.get(i);
			
			// resetNoLookup runs even for players that have no client.
			IMediaStreamPlay msp = mediaStream.getPlayer();
			if (msp != null)
				msp.resetNoLookup();
			
			IClient client = mediaStream.getClient();
			if (client == null)
				continue;
			
			double clientId = client.getClientId();
			
			if (client == null || !client.isConnected())
				continue;
					
			ResponseFunction sfStop2 = new ResponseFunction(client, mediaStream.getRespAMFDataObj());
			sfStop2.createDefaultMessage(FileChunk.concat(223 / 33, ""), 0.0);
			sfStop2.setSrc(mediaStream.getSrc());
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 41 * 19),	new AMFDataItem(Base64.subSequence("", 645 / 133)));
			body.put(FileChunk.concat(27 - 35, ""),		new AMFDataItem(FileChunk.concat(41 - 5, "")));
			body.put(FileChunk.concat(115 + 44, ""),	new AMFDataItem(streamName+Base64.subSequence("", 3 * 45)));
			body.put(FileChunk.concat(33 - 48, ""),		new AMFDataItem(clientId));
			sfStop2.addBody(body);
			((Client)client).getRespFunctions().add(sfStop2);
		}		
	}

	/**
	 * Picks the smallest object encoding among clients playing this stream's name; -1 means none
	 * seen yet. Example: players with encodings 3 and 0 give 0, and with no players the result is
	 * also 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream inputMediaStream)
	{
		int objectEncoding = -1;
		List<IMediaStream> streamlist = getPlayStreamsByName(inputMediaStream.getName());
		
		for (int i=0;i<streamlist.size();i++)
		{
			IMediaStream mediaStream = streamlist.get(i);
			IClient client = mediaStream.getClient();
			if (client == null)
				continue;
			
			int playerObjectEncoding = client.getObjectEncoding();
			
			if (objectEncoding == -1)
			{
				objectEncoding = playerObjectEncoding;
				continue;
			}
			
			if (playerObjectEncoding < objectEncoding)
				objectEncoding = playerObjectEncoding;
		}
		
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}	

	/**
	 * Queues the data buffer as a message to every connected player of the stream's name, stamped
	 * with that player's src and the given timecode. Each player's message is built from the same
	 * dataBuffer reference.
	 */
	public void broadcasePlayMessage(IMediaStream inputMediaStream, long timecode, ByteBuffer dataBuffer, int amfVersion)
	{
		List<IMediaStream> streamlist = getPlayStreamsByName(inputMediaStream.getName());
		
		for (int i=0;i<streamlist.size();i++)
		{
			IMediaStream mediaStream = streamlist.get(i);
			IClient client = mediaStream.getClient();
			// Players without a client, or whose client is disconnected, are skipped.
			if (client == null || !client.isConnected())
				continue;
			
			ResponseFunction sf = new ResponseFunction(client, mediaStream.getRespAMFDataObj());
			sf.createBroadcastMessage(dataBuffer);
			sf.setSrc(mediaStream.getSrc());
			sf.setTimecode(timecode);
			// 18: AMF0 data message, 15: AMF3 data message
			sf.setType((amfVersion == 0 ? IVHost.CONTENTTYPE_DATA0 : IVHost.CONTENTTYPE_DATA3));
			((Client)client).getRespFunctions().add(sf);
		}
	}
	
	/**
	 * Works like notifyPlayUnpublish, but players are reset with reset(true), and the message uses
	 * its own code and description text with the stream's name.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		String streamName = stream.getName();
		List<IMediaStream> streamlist = getPlayStreamsByName(streamName);
		
		for (int i=0;i<streamlist.size();i++)
		{
			IMediaStream mediaStream = streamlist.get(i);
	
			IMediaStreamPlay msp = mediaStream.getPlayer();
			if (msp != null)
				msp.reset(true);
			
			IClient client = mediaStream.getClient();

			if (client == null)
				continue;
			
			double clientId = client.getClientId();
			
			if (client == null || !client.isConnected())
				continue;
								
			ResponseFunction sfStop2 = new ResponseFunction(client, mediaStream.getRespAMFDataObj());
			sfStop2.createDefaultMessage(FileChunk.concat(25 * 3, ""), 0.0);
			sfStop2.setSrc(mediaStream.getSrc());
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 837 / 169),	new AMFDataItem(FileChunk.concat(82 + 89, "")));
			body.put(FileChunk.concat(27 + 99, ""),		new AMFDataItem(FileChunk.concat(648 / 200, "")));
			body.put(FileChunk.concat(1378 / 246, ""),	new AMFDataItem(stream.getName()+Base64.subSequence("", 11 * 45)));
			body.put(Base64.subSequence("", 44 + 123),	new AMFDataItem(clientId));
			sfStop2.addBody(body);
			((Client)client).getRespFunctions().add(sfStop2);
		}	
	}
	
	/**
	 * Registration is guarded by the list's monitor, the same one the notify methods copy under.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the monitor and calls them outside it. A listener may then add or
	 * remove listeners during the callback, and a slow listener does not block registration.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> mediaStreamListenerList = null;
		synchronized (mediaStreamListeners)
		{
			mediaStreamListenerList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener:mediaStreamListenerList)
		{
			listener.onMediaStreamCreate(stream);
		}
	}
	
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> mediaStreamListenerList = null;
		synchronized (mediaStreamListeners)
		{
			mediaStreamListenerList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener:mediaStreamListenerList)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}
	
	/**
	 * Keys are plain concatenation with the packetizer name first; for example, names "pk" and
	 * "live" give "pklive".
	 */
	private final String buildPacketizerKey(String streamName, String packetizerName)
	{
		return packetizerName+""+streamName;
	}
	
	/**
	 * Collects the keys that end with the stream name from a snapshot of the key set, so the
	 * matching runs without holding the map monitor.
	 */
	private final List<String> getPacketizerKeysForName(String streamName)
	{
		List<String> list = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}
		String ends = ""+streamName;
		for(String key: keys)
		{
			if (key.endsWith(ends))
			{
				list.add(key);
			}
		}
		
		return list;
	}
	
	/**
	 * Removes the packetizers found by key suffix, one key at a time through the two-argument
	 * method.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = getPacketizerKeysForName(streamName);
		for (String key: keys)
		{
			int ix = key.indexOf("");
			if (ix < 0)
				continue;
			String packetizer = key.substring(0,ix);
			removeLiveStreamPacketizer(streamName,packetizer);			
		}
	}
	
	/**
	 * Removes the packetizer under the map monitor, then notifies the application, shuts it down,
	 * gives back its id, and drops and releases its licenses. Returns null and does nothing else
	 * when no packetizer is stored under the key.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		ILiveStreamPacketizer packetizer = null;
		String key = buildPacketizerKey(streamName, packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(key);
		}
		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);

			packetizer.shutdown();
			// Ids come from the server's client id generator in getLiveStreamPacketizer, and only
			// positive ids are released.
			int packetizerId = packetizer.getLiveStreamPacketizerId();
			if (packetizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			

			Map<Integer, LicenseHolder> license = null;

			streamLock.writeLock().lock();
			try
			{
				license = packetizerLicenses.remove(packetizer);
			}	
			catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 80 + 59) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
				
			if (license != null)
			{
				this.releaseLicenses(license);
			}

			// Logs the application, instance, stream and packetizer names after cleanup.
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1388 / 226)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.concat(-28 - -61, "")+packetizerName);
		}
		
		return packetizer;
	}
	
	/**
	 * Returns the packetizer map itself; callers that synchronize on it are excluded from the add
	 * and remove steps here.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Returns the packetizer for the name pair, and creates one when create is true and none
	 * exists. A new instance is built by reflection from the class named in the vhost's
	 * definition, and an id is taken before entering the monitor. Inside the monitor the key is
	 * checked again. If another thread stored one first, that instance is used and the id goes
	 * back to the generator. Only the thread that stored the instance sends the create notice,
	 * runs init and sends the init notice, after leaving the monitor.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		ILiveStreamPacketizer packetizer = null;
		boolean initPacketizer = false;
		LiveStreamPacketizerItem lsps = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		String key = buildPacketizerKey(streamName,packetizerName);
		
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(key);
		}
		
		if (packetizer == null && create == true)
		{
			try
			{
				lsps = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				// A missing definition logs a warning and returns null without creating anything.
				if (lsps == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 34 - -29)+packetizerName+""+streamName);
					return null;
				}

				String classStr = lsps.getBaseClass();
				
				Class<?> lspClass = Class.forName(classStr);
				if (lspClass == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 33 * 11)+packetizerName+""+streamName+Base64.subSequence("", 19 - -47)+classStr);
					return null;
				}
					
				// Instantiation uses the no-argument constructor of the definition's base class.
				packetizer = (ILiveStreamPacketizer)lspClass.newInstance();
				int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
				
				synchronized(liveStreamPacketizers)
				{
					ILiveStreamPacketizer temppacketizer = liveStreamPacketizers.get(key);
					if (temppacketizer == null)
					{
						liveStreamPacketizers.put(key,packetizer);
						packetizer.setLiveStreamPacketizerId(packetizerId);
						initPacketizer = true;
					}
					else
					{
						packetizer = temppacketizer;
						Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 65 + 68)+packetizerName+""+streamName+FileChunk.concat(1258 / 200, "")+e.toString());
			}
		}
		
		// initPacketizer is true only for the thread whose put succeeded, so init runs once per
		// key.
		if (initPacketizer && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);

			packetizer.init(streamName, packetizerName, appInstance, lsps);

			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);

			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 36 + 52)+packetizerName+""+streamName);
		}
		
		return packetizer;
	}
	

	/**
	 * Creates the group list and the reverse index on first use; callers hold the streamNamesLock
	 * write lock.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Finds a registered group whose toHashString equals that of match, so groups are compared by
	 * that string and not by object identity. The caller holds streamNamesLock.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup match)
	{
		MediaStreamMapGroup mapGroup = null;
		if (nameGroups != null)
		{
			String test = match.toHashString();
			for (MediaStreamMapGroup m:nameGroups)
			{
				if (test.equals(m.toHashString()))
				{
					mapGroup = m;
					break;
				}
			}
		}
		return mapGroup;
	}

	/**
	 * Linear search by group id. Returns null when nothing matches or no group was ever added.
	 */
	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		MediaStreamMapGroup mapGroup = null;
		if (nameGroups != null)
		{
			for (MediaStreamMapGroup m:nameGroups)
			{
				if (groupId == m.getId())
				{
					mapGroup = m;
					break;
				}
			}
		}
		return mapGroup;
	}
	
	/**
	 * Returns the current counter value and advances it under the write lock; for example, the
	 * first call returns 1.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup match)
	{
		long id = -1;
		this.streamNamesLock.writeLock().lock();
		try
		{
			 id = nameGroupId++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(1310 / 196, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return id;
	}
	
	/**
	 * Registers a group, replacing any registered group with the same toHashString. A negative id
	 * is replaced by one from the shared counter. Each name in the group gets the group added to
	 * its reverse-index set, and the set is created on first use. Returns match, or null if an
	 * exception occurs before it is assigned.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup match)
	{
		MediaStreamMapGroup mapGroup = null;
		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			mapGroup = findNameGroup(match);
			if (mapGroup != null)
			{
				this.unregisterNameGroup(mapGroup);
			}
			
			mapGroup = match;
			
			if (match.getId() < 0)
				match.setId(nameGroupId++);
			
			nameGroups.add(match);
			Set<String> group = match.getNames();
			for (String name:group)
			{
				Set<MediaStreamMapGroup> names = streamNameToGroup.get(name);
				if (names == null)
				{
					names = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, names);
				}
				names.add(match);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(59 - -33, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return mapGroup;
	}
	
	/**
	 * Removes the group from the list and from each name's set. A name's set is dropped once it is
	 * empty, so getNameGroups(name) returns null instead of an empty set. The caller holds the
	 * write lock.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup match)
	{
		nameGroups.remove(match);
		Set<String> group = match.getNames();
		for (String name:group)
		{
			Set<MediaStreamMapGroup> names = streamNameToGroup.get(name);
			if (names == null)
				continue;
			names.remove(match);
			if (names.size()<= 0)
				streamNameToGroup.remove(name);
		}		
	}
	
	/**
	 * Removes the group with that id and returns it, or returns null when none matches.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup mapGroup = null;
		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			mapGroup = findNameGroupById(groupId);
			if (mapGroup != null)
			{
				unregisterNameGroup(mapGroup);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(52 - 22, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return mapGroup;
	}
	
	/**
	 * Removes the registered group that equals match by toHashString and returns the registered
	 * instance, which may be a different object from match.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup match)
	{
		MediaStreamMapGroup mapGroup = null;
		this.streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			mapGroup = findNameGroup(match);
			if (mapGroup != null)
			{
				unregisterNameGroup(mapGroup);				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 660 / 176) + e.toString());
		}
		finally
		{
			this.streamNamesLock.writeLock().unlock();
		}

		return mapGroup;
	}

	/**
	 * Returns a copy of all groups, or null when no group has ever been added.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> list = null;
		
		this.streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				list = new HashSet<MediaStreamMapGroup>();
				list.addAll(nameGroups);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(564 / 86, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}
		
		return list;
	}

	/**
	 * Returns the first group whose name equals the given name. A null name throws inside the try,
	 * is logged, and gives null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String name)
	{
		MediaStreamMapGroup output = null;

		this.streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup group:nameGroups)
				{
					if (name.equals(group.getName()))
					{
						output = group;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(85 + 18, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}
		
		return output;
	}
	
	/**
	 * Returns a copy of the groups that list the stream name, or null when none do.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String name)
	{
		Set<MediaStreamMapGroup> list = null;
		
		this.streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				if (groups != null)
				{
					list = new HashSet<MediaStreamMapGroup>();
					list.addAll(groups);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 49 * 61) + e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Returns the union of the names of every group that lists primaryName, built by having each
	 * group add its names to one set. Returns null when the name is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String primaryName)
	{
		Set<String> names = null;
		
		this.streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(primaryName);
				if (groups != null)
				{
					if (names == null)
						names = new HashSet<String>();
					
					for (MediaStreamMapGroup group:groups)
					{
						group.addNamesToSet(names);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(1619 / 246, "") + e.toString());
		}
		finally
		{
			this.streamNamesLock.readLock().unlock();
		}
		
		return names;
	}

	/**
	 * Same plain concatenation as packetizer keys, with the recorder name first.
	 */
	private final String buildDvrRecorderKey(String streamName, String recorderName)
	{
		return recorderName+""+streamName;
	}
	
	/**
	 * Uses the same get-or-create scheme as getLiveStreamPacketizer, with the vhost's DVR recorder
	 * definitions and the recorders map. instanceStr only feeds log text. It is the context string
	 * plus the stream name when an application instance exists, and the recorder name plus the
	 * stream name otherwise.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		String instanceStr = recorderName+"";

		if (appInstance != null)
		{
			instanceStr = appInstance.getContextStr()+"";
		}
		instanceStr += streamName;
		
		boolean initRecorder = false;
		DvrRecorderItem lsps = null;
		
		IApplicationInstance appInstance = this.getAppInstance();
		String key = buildDvrRecorderKey(streamName,recorderName);
		
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(key);
		}
		
		if (dvrRecorder == null && create == true)
		{
			try
			{
				lsps = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (lsps == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 473 / 94)+instanceStr);
					return null;
				}

				String classStr = lsps.getBaseClass();
				
				Class<?> lspClass = Class.forName(classStr);
				if (lspClass == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(69 - 55, "")+instanceStr+Base64.subSequence("", 19 * 37)+classStr);
					return null;
				}
					
				dvrRecorder = (ILiveStreamDvrRecorder)lspClass.newInstance();
				// The id comes from the same server-wide generator as packetizer ids and is
				// released if another thread registered a recorder first.
				int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
				
				synchronized(dvrRecorders)
				{
					ILiveStreamDvrRecorder tempRecorder = dvrRecorders.get(key);
					if (tempRecorder == null)
					{
						dvrRecorders.put(key,dvrRecorder);
						dvrRecorder.setDvrRecorderId(packetizerId);
						initRecorder = true;
					}
					else
					{
						dvrRecorder = tempRecorder;
						Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(63 - 21, "")+instanceStr+FileChunk.concat(19 - -6, "")+e.toString());
			}
		}
		
		// Only the thread that stored the recorder initializes it.
		if (initRecorder && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);

			dvrRecorder.init(streamName, recorderName, appInstance, lsps);

			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);

			WMSLoggerFactory.getLogger(null).info(FileChunk.concat(-16 - 22, "")+instanceStr);
		}
		
		return dvrRecorder;
	}
		
	private final List<String> getDvrRecorderKeysForName(String streamName)
	{
		List<String> list = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}
		String ends = ""+streamName;
		for(String key: keys)
		{
			if (key.endsWith(ends))
			{
				list.add(key);
			}
		}
		
		return list;
	}

	/**
	 * Removes every recorder whose key ends with the stream name, one key at a time.
	 */
	public void removeDvrRecorder(String streamName)
	{
		List<String> keys = getDvrRecorderKeysForName(streamName);
		for (String key: keys)
		{
			int ix = key.indexOf("");
			if (ix < 0)
				continue;
			String recorder = key.substring(0,ix);
			removeDvrRecorder(streamName,recorder);			
		}
	}

	/**
	 * Removes the recorder under the map monitor, then notifies the application, shuts the
	 * recorder down and logs the key. Unlike packetizer removal, it releases no id and touches no
	 * licenses.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		String key = buildDvrRecorderKey(streamName, recorderName);
		
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(key);
		}
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);

			dvrRecorder.shutdown();

			String instanceStr = recorderName+"";

			if (appInstance != null)
			{
				instanceStr = appInstance.getContextStr()+"";
			}
			instanceStr += streamName;
			
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", -44 - -28)+instanceStr+FileChunk.concat(29 * 9, "")+key);
		}
		
		return dvrRecorder;
	}
	
	
	/**
	 * Returns a snapshot of the recorders taken under the map's monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> recorderslist = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				recorderslist.addAll(dvrRecorders.values());
			}			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.concat(123 + 40, "") + e.toString());
		}
		
		return recorderslist;
	}
	
	/**
	 * Releases each license holder through the application's counter for its type. For each type
	 * it reads two BigInteger values from MediaStreamBase.sinfo and takes their two's-complement
	 * bytes. It then builds a key by copying ModuleConnect.lc and XOR-ing byte ii with primary
	 * byte (ii+11) mod length. Example: with 4 primary bytes, position 0 uses primary byte 3 and
	 * position 1 uses byte 0. An exception for one type is logged and the loop moves on.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> map)
	{
		Set<Integer> set = map.keySet();
		for (Integer type:set)
		{
			LicenseHolder license = map.get(type);
			// Types mapped to null are skipped.
			if (license == null)
				continue;
			try
			{
				BigInteger primaryInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(107 + 27, ""));
				BigInteger secondaryInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(7 + 124, ""));
				byte[] primaryBytes = primaryInfo.toByteArray();
				byte[] secondaryBytes = secondaryInfo.toByteArray();

				byte[] dataLicense = null;
				
				dataLicense = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dataLicense, 0, ModuleConnect.lc.length);
				for (int ii=0; ii<dataLicense.length; ii++)
					dataLicense[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];

				// The disconnect runs under the same server-wide counter monitor that addLicense
				// uses for this type.
				synchronized(Server.getInstance().getLicenseCounter(type))
				{
					ApplicationInstance ai = (ApplicationInstance)this.appInstance;
					
					ai.getLicenseCounter(type).disconnect(license, dataLicense);
				}
				
				// Recompute the key independently and exit if it does not match
				byte[] refBytes = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, refBytes, 0, ModuleConnect.lc.length);
				// Reference bytes apply the primary XOR at offset 11 and then the secondary XOR at
				// offset 8. At the first position that differs from the key, the code logs both
				// values, the intermediate bytes and the array lengths, and the process exits with
				// status 1.
				for (int ii=0; ii<ModuleConnect.lc.length; ii++)
				{
					byte original = refBytes[ii];
					byte afterPrimary = refBytes[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];
					byte afterSecondary = refBytes[ii] ^= secondaryBytes[(ii+8) % secondaryBytes.length];
					if (dataLicense[ii] != refBytes[ii])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 57 - 36) + ii + Base64.subSequence("", 31 * 29)
								+ dataLicense[ii] + FileChunk.concat(109 + 46, "") + refBytes[ii] + FileChunk.concat(19 * 49, "")
								+ original + "" + afterPrimary + "" + afterSecondary + "" + Base64.subSequence("", 694 / 147) + primaryBytes.length + ""
								+ secondaryBytes.length + FileChunk.concat(591 / 182, "") + dataLicense.length + ""
								+ ModuleConnect.lc.length + "" + refBytes.length + "");
						System.exit(1);
					}
				}	

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 837 / 201) + e.toString());
			}
		}
	}

	/**
	 * Gets or creates the license holder for a stream and type. Under the write lock a holder is
	 * only made when the stream is registered at its key, so a stream that is not registered
	 * yields null. A holder that already existed is returned without further checks. A new holder
	 * is validated by the instance's counter under the server-wide counter monitor and then
	 * accepted or rejected; the holder is returned either way.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int type)
	{
		Map<Integer, LicenseHolder> license = null;
		LicenseHolder output = null;
		
		boolean newLicense = true;
		long theIndex = this.streamToIndex(stream);

		Long theindex = new Long(theIndex);
		Integer theType = new Integer(type);

		streamLock.writeLock().lock();
		try
		{
			IMediaStream mstream = streams.get(theindex); 
			if (mstream != null)
			{
				license = streamLicenses.get(theindex);
				if (license == null)
				{
					license = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(theindex, license);
				}
				output = license.get(theType);
				if (output == null)
				{
					output = new LicenseHolder();
					license.put(theType, output);
				}
				else
				{
					newLicense = false;
				}
			}
		}	
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(93 - 45, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		if (output != null && newLicense)
		{
			try
			{
				BigInteger primaryInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(61 - 2, ""));
				BigInteger secondaryInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 41 * 33));
				
				byte[] primaryBytes = primaryInfo.toByteArray();
				byte[] secondaryBytes = secondaryInfo.toByteArray();

				byte[] dataLicense = null;
				// Two keys are built. dataLicense is a plain copy of ModuleConnect.lc passed to
				// validation. dataLicense2 is that copy XOR-ed with primary byte (ii+11) mod
				// length, passed to accept or reject.
				byte[] dataLicense2 = new byte[ModuleConnect.lc.length];

				dataLicense = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dataLicense, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, dataLicense2, 0, ModuleConnect.lc.length);
				for (int ii=0; ii<dataLicense2.length; ii++)
					dataLicense2[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];
				
				LicenseCounter appCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter thisCounter = ((ApplicationInstance)this.appInstance).getLicenseCounter(type);
				synchronized(appCounter)
				{
					if (thisCounter.validateNewConnection(output, dataLicense))
						thisCounter.acceptConnection(output, dataLicense2);
					else
						thisCounter.rejectConnection(output, 0, dataLicense2);
				}

				// Recompute both keys independently and exit on any mismatch
				if (dataLicense != null) {
					byte[] refBytes = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, refBytes, 0, ModuleConnect.lc.length);

					// The first check XORs each reference byte with secondary at offset 3, primary
					// at 8, secondary at 2 and primary at 1, then compares it with dataLicense.
					// The second check applies primary at 11 and then secondary at 8, and compares
					// with dataLicense2. A mismatch at any position is logged and the process
					// exits with status 1.
					for (int ii=0; ii<ModuleConnect.lc.length; ii++) {
						refBytes[ii] ^= secondaryBytes[(ii+3) % secondaryBytes.length];
						refBytes[ii] ^= primaryBytes[(ii+8) % primaryBytes.length];
						refBytes[ii] ^= secondaryBytes[(ii+2) % secondaryBytes.length];
						refBytes[ii] ^= primaryBytes[(ii+1) % primaryBytes.length];
						
						if (refBytes[ii] != dataLicense[ii]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 180 / 59) + dataLicense[ii] + "" + refBytes[ii]);
							System.exit(1);
						}
					}
				}

				if (dataLicense2 != null) {
					byte[] refBytes2 = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, refBytes2, 0, ModuleConnect.lc.length);

					for (int ii=0; ii<ModuleConnect.lc.length; ii++) {
						byte original = refBytes2[ii];
						byte afterPrimary = refBytes2[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];
						byte afterSecondary = refBytes2[ii] ^= secondaryBytes[(ii+8) % secondaryBytes.length];
						
						if (dataLicense2[ii] != refBytes2[ii]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -64 - 22) + ii
									+ Base64.subSequence("", 94 - 56) + dataLicense2[ii] + Base64.subSequence("", 27 + 88)
									+ refBytes2[ii] + Base64.subSequence("", 39 * 25) + original + "" + afterPrimary + "" + afterSecondary + ""
									+ Base64.subSequence("", 118 - 70) + primaryBytes.length + "" + secondaryBytes.length
									+ Base64.subSequence("", 2 + 111) + dataLicense2.length + "" + ModuleConnect.lc.length
									+ "" + refBytes2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 41 * 9) + e.toString());
			}
		}
		
		return output;
	}

	/**
	 * Same as the stream variant but keyed by the packetizer object in packetizerLicenses, with no
	 * registration check. A holder is therefore created on the first call for a type unless an
	 * exception occurs.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer stream, int type)
	{
		Map<Integer, LicenseHolder> license = null;
		LicenseHolder output = null;
		
		boolean newLicense = true;
		Integer theType = new Integer(type);

		streamLock.writeLock().lock();
		try
		{
			license = packetizerLicenses.get(stream);
			if (license == null)
			{
				license = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(stream, license);
			}
			output = license.get(theType);
			if (output == null)
			{
				output = new LicenseHolder();
				license.put(theType, output);
			}
			else
			{
				newLicense = false;
			}
		}	
		catch (Exception e) {
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.subSequence("", 13 * 45) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Validation and the two reference checks repeat those in addLicense(IMediaStream, int),
		// exiting with status 1 on a mismatch.
		if (output != null && newLicense)
		{
			try
			{
				BigInteger primaryInfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 27 - -48));
				BigInteger secondaryInfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.concat(8 - -49, ""));
				
				byte[] primaryBytes = primaryInfo.toByteArray();
				byte[] secondaryBytes = secondaryInfo.toByteArray();

				byte[] dataLicense = null;
				byte[] dataLicense2 = new byte[ModuleConnect.lc.length];

				dataLicense = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, dataLicense, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, dataLicense2, 0, ModuleConnect.lc.length);
				for (int ii=0; ii<dataLicense2.length; ii++)
					dataLicense2[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];
				
				LicenseCounter appCounter = Server.getInstance().getLicenseCounter(type);
				LicenseCounter thisCounter = ((ApplicationInstance)this.appInstance).getLicenseCounter(type);
				synchronized(appCounter)
				{
					if (thisCounter.validateNewConnection(output, dataLicense))
						thisCounter.acceptConnection(output, dataLicense2);
					else
						thisCounter.rejectConnection(output, 0, dataLicense2);
				}

				// Recompute both keys independently and exit on any mismatch
				if (dataLicense != null) {
					byte[] refBytes = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, refBytes, 0, ModuleConnect.lc.length);

					for (int ii=0; ii<ModuleConnect.lc.length; ii++) {
						refBytes[ii] ^= secondaryBytes[(ii+3) % secondaryBytes.length];
						refBytes[ii] ^= primaryBytes[(ii+8) % primaryBytes.length];
						refBytes[ii] ^= secondaryBytes[(ii+2) % secondaryBytes.length];
						refBytes[ii] ^= primaryBytes[(ii+1) % primaryBytes.length];
						
						if (refBytes[ii] != dataLicense[ii]) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.concat(121 + 71, "") + dataLicense[ii] + "" + refBytes[ii]);
							System.exit(1);
						}
					}
				}

				if (dataLicense2 != null) {
					byte[] refBytes2 = new byte[ModuleConnect.lc.length];

					System.arraycopy(ModuleConnect.lc, 0, refBytes2, 0, ModuleConnect.lc.length);

					for (int ii=0; ii<ModuleConnect.lc.length; ii++) {
						byte original = refBytes2[ii];
						byte afterPrimary = refBytes2[ii] ^= primaryBytes[(ii+11) % primaryBytes.length];
						byte afterSecondary = refBytes2[ii] ^= secondaryBytes[(ii+8) % secondaryBytes.length];
						
						if (dataLicense2[ii] != refBytes2[ii]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 19 * 19) + ii
									+ Base64.subSequence("", 55 * 63) + dataLicense2[ii] + Base64.subSequence("", 11 * 55)
									+ refBytes2[ii] + FileChunk.concat(36 - -52, "") + original + "" + afterPrimary + "" + afterSecondary + ""
									+ FileChunk.concat(43 * 29, "") + primaryBytes.length + "" + secondaryBytes.length
									+ Base64.subSequence("", -13 - -14) + dataLicense2.length + "" + ModuleConnect.lc.length
									+ "" + refBytes2.length + "");
							System.exit(1);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.concat(592 / 102, "") + e.toString());
			}
		}
		
		return output;
	}
}
