/*
 * Pulls a ShoutCast-style audio stream over a network session and republishes it as a live stream
 * on the server. init creates a clientless stream, starts publishing it and resolves the stream
 * alias into a URL, which schedules a Reconnector on the vhost thread pool; that task loops with
 * delays until connectSession yields a session. Bytes arriving in onData go to a ShoutCastDecoder,
 * which calls back into FrameReceiver with AAC or MP3 frames and metadata; FrameReceiver derives
 * timecodes from sample counts and writes audio and data packets into the stream. The lock object
 * guards url, decoder, the stream and cached metadata, while reconnectLock guards the reconnect
 * and watchdog flags so the two never overlap. sessionClosed, resetConnection and the watchdog's
 * timeout path schedule a new reconnect while reconnectEnabled is set.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	/**
	 * Created lazily by onData and set back to null by connectSession, so every new connection
	 * starts with a fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Holds the timecode and format state; it survives reconnects unless resetStream drops it.
	 */
	private FrameReceiver frameReceiver = null;
    
    private ShoutCastURL url = null;
    /**
     * When set by doRedirect, connectSession connects here instead of url; teardown clears both.
     */
    private ShoutCastURL redirectUrl = null;
    private ShoutCastSessionHandler sessionHandler = null;
    
	/**
	 * Gates every rescheduling path; teardown turns it off so a closing session does not trigger a
	 * new connection.
	 */
	private boolean reconnectEnabled = false;
	/**
	 * True from the moment a Reconnector is submitted until it connects or gives up; it blocks a
	 * second Reconnector and makes doWatchdog skip its check.
	 */
	private boolean reconnectScheduled = false;
	/**
	 * While true, the Reconnector waits out another delay instead of connecting.
	 */
	private boolean watchdogRunning = false;
	private Object reconnectLock = new Object();
	
	/**
	 * Latest header metadata packet; MetaDataProvider hands it first to each player that starts.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with the stream timecode at which it
	 * arrived; guarded by lock.
	 */
	private LinkedList metaDataPackets = new LinkedList();

    private String characterEncoding = FileChunk.concat(-63 - 63, "");
    /**
     * Number of MP3 frames grouped into one audio packet; a value of 1 or less writes each frame
     * as its own packet.
     */
    private int packetBufferSize = 4;
    private int maxPendingFrames = 1;

    /**
     * Guarded by its own monitor; the notify methods copy it before calling out, so listeners can
     * add or remove themselves during a callback.
     */
    private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
    private boolean sendOnMetaDataEvents = true;

    
    /**
     * Supplies metadata to a player starting at absTimecode: the header packet first, then the
     * newest cached metadata packet whose timecode is not after absTimecode.
     */
    class MetaDataProvider implements IMediaStreamMetaDataProvider
    {
    	public void onStreamStart(List metaDataPacketList, long absTimecode)
    	{
    		// The header is read from the atomic reference before taking the lock; it may be null
    		// before any header data has arrived.
    		AMFPacket hdrPacket = (AMFPacket)headerPacket.get(); 
    		if (hdrPacket != null)
        		metaDataPacketList.add(hdrPacket);
    		
    		synchronized(lock)
    		{
    			AMFPacket matchingPacket = null;
    			long matchesTimecode = -1;
    			
	    		// check through the list to determine which is the correct packet to add
	    		for(AMFPacket packet : (LinkedList<AMFPacket>)metaDataPackets)
	    		{
	    			// The list is appended with rising timecodes, so the loop stops at the first
	    			// later packet. Example: cached packets at 0, 5000 and 9000 with a start at
	    			// 7000 select the one at 5000.
	    			long packTime = packet.getAbsTimecode();
	    			if (absTimecode < packTime)
	    				break;

	    			matchingPacket = packet;
	    			matchesTimecode = packet.getAbsTimecode();
	    		}
	    		
	    		if (matchingPacket != null)
	    		{
	        		metaDataPacketList.add(matchingPacket);
	        		
	    			// remove any entries older than 10 minutes
	    			// 10 * 60 * 1000 = 600000
	    			Iterator<AMFPacket> iter = metaDataPackets.iterator();

	    			while(iter.hasNext())
	    			{
	    				AMFPacket packet = iter.next();
	    				long diff = absTimecode - packet.getAbsTimecode(); 
	    				if (packet.getAbsTimecode() == matchesTimecode)
	    				{
	    					break;
	    				}
	    				
	    				if (diff > 10 * 60 * 1000)
	    					iter.remove();
	    				else
	    					break;
	    			}	    					    			
	    		}
    		}
    	}    	
    }
    


    /**
     * The session handler gets this object twice: once as the receiver of data and session events
     * and once as the metadata listener.
     */
    public ShoutCastReceiver()
	{
		super();
		mediaCasterType = 2;
		sessionHandler = new ShoutCastSessionHandler(this, this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.concat(-47 - -57, ""));
	}

    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem parentMediaCaster, IApplicationInstance appInstance, String streamName, String streamExt)
    {
        super.init(mediaCasterStreamItem, parentMediaCaster, appInstance, streamName, streamExt);
        
        // Each of these four settings is overridden from the caster's properties, with the current
        // field value as the default.
        streamTimeout = getProperties().getPropertyInt(Base64.subSequence("", 55 * 61), streamTimeout);
        characterEncoding = getProperties().getPropertyStr(FileChunk.concat(23 - 32, ""), characterEncoding);
        packetBufferSize = getProperties().getPropertyInt(FileChunk.concat(53 * 3, ""), packetBufferSize);
        maxPendingFrames = getProperties().getPropertyInt(FileChunk.concat(33 * 43, ""), maxPendingFrames);

        MediaStreamMap streams = appInstance.getStreams();
        // Takes the next free stream index for a stream that has no client; the stream type comes
        // from the parent caster.
        IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), parentMediaCaster.getStreamType());
        
		WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.concat(312/58, ""), "", 200, null);
		
		String streamAlias = parentMediaCaster.idStringToName(streamName);

        boolean record = false; 
        boolean append = stream.isAppend();

        // Opened as a publishing stream that neither plays nor records; append keeps whatever the
        // new stream reported.
        stream.setOpen(true);

        stream.setPlay(false);
        stream.setRecord(record);
        stream.setAppend(append);
        stream.setName(streamName);
        stream.setExt(streamExt);
        stream.setQueryStr("");
        // The provider lets players that join late receive the header and the current metadata.
        stream.setMetaDataProvider(new MetaDataProvider());

        streams.notifyPlayPublish(stream);
		stream.startPublishing();

        // Global log values for vhost, application and instance are set before the publish log
        // entry so that entry carries them.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(770/189, ""), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 114/32), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(754/140, ""), appInstance.getName());
    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(102 + 11, ""), "", 200, streamName);
    	stream.notifyActionPublish(streamName, record, append);
    	
    	// The stream must be set before resolveStreamAlias, because the Reconnector it may
    	// schedule reaches the vhost through getStream().
    	setStream(stream);

    	WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.concat(-12 - 2, "") + packetBufferSize);
    	resolveStreamAlias(streamAlias);
    }


    /**
     * Opens one connection attempt under lock and returns null when no url is set or the connect
     * call throws. Cached header and metadata packets are dropped because they describe the
     * previous connection, and decoder is nulled so onData builds a new one for the new byte
     * stream. redirectUrl wins over url when present.
     */
    private final IoSession connectSession()
    {
    	synchronized(lock)
    	{
	    	if (url == null)
	        	return null;
	    	
	    	ShoutCastURL connectURL = redirectUrl == null ? url : redirectUrl;
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.concat(-8 - -15, "") + connectURL.toString());

	    	// clear the cached metadata packets
			headerPacket.set(null);
			metaDataPackets.clear();
	
	    	MediaCasterConnection mcc = ((VHost) getStream().getStreams().getVHost()).getMediaCasterConnection();
	
	    	sessionHandler.setPath(connectURL.getPathWithQuery()); 
	    	decoder = null;

	    	int connectTimeout = getMediaCasterDef().getConnectionTimeout();
	    	
	    	IoSession session = null;
	
	        // A connect failure is only logged; the Reconnector treats the null result as a failed
	        // attempt and retries.
	        try { session = mcc.connect(sessionHandler, connectURL.getIp(), connectURL.getPort(), connectTimeout); }
			catch (Exception e) { WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.concat(469/96, "") + e.toString()); }
	        
	    	return session;
    	}
    }

    private final ShoutCastURL parseUrl(String url)
    {
    	String host = null, path = null, query = null;
    	int port = -1;
	
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			port = uri.getPort();
			path = uri.getPath();
			query = uri.getQuery();
		}
		catch (Exception e) { WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.subSequence("", 18 - 42) + e.toString()); }
	
		if (port == -1)
			port = 80;
		
		// if path is null or 0-length - replace it with an empty string
		if (path == null)
			path = "";
		else if (path.length() == 0)
			path = "";
				
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.concat(19 * 51, "") + url + Base64.subSequence("", 30 + 13) + host + Base64.subSequence("", 744/125) + port + Base64.subSequence("", 542/137) + path);
		
		ShoutCastURL shoutCastUrl = null;
		
		if (host != null)
		{
			shoutCastUrl = new ShoutCastURL(host, port, path);
			if (query != null)
				shoutCastUrl.setQuery(query);
		}
		
		return shoutCastUrl;
	}    

    /**
     * Only the caller that flips reconnectScheduled from false to true submits a Reconnector. The
     * flag is checked and set inside reconnectLock, but the thread-pool submission happens outside
     * it. The Reconnector clears the flag when it finishes.
     */
    private final void scheduleReconnect()
    {
    	boolean scheduleTimer = false;
    	
    	// check if we need to schedule a timer to trigger the reconnect
    	synchronized(reconnectLock)
    	{
    		if (reconnectScheduled == false)
    		{
    			reconnectScheduled = true;
    			scheduleTimer = true;
    		}
    	}
    	
    	if (scheduleTimer)
    	{
			IVHost vhost = getStream().getStreams().getVHost();
			vhost.getThreadPool().execute(new Reconnector(this));
    	}
    }
    
	/**
	 * Resolves the alias through the application instance and, if the result parses, stores it as
	 * url, enables reconnecting and schedules a connection; only that path returns true. If
	 * parsing fails, reconnecting is disabled. If resolution returns null, reconnectEnabled is set
	 * but url is left as it was and nothing is scheduled.
	 */
	private final boolean resolveStreamAlias(String streamAlias)
	{
		boolean fullReconnect = false;
		
		synchronized(lock)
		{
			String xStreamAlias = streamAlias;
		
			ApplicationInstance ai = (ApplicationInstance)appInstance;
			streamAlias = ai.internalResolveStreamAlias(streamAlias, this);
			if (streamAlias != null)
			{
	    		url = parseUrl(streamAlias);
	    		if (url != null)
	    		{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence("", 143 / 36) + streamAlias + "" + url.toString());
					reconnectEnabled = true;
					fullReconnect = true;
					scheduleReconnect();
	    		}
	    		else
	    		{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.concat(-9 - -30, ""));
	    			reconnectEnabled = false;
	    		}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(FileChunk.concat(-31 + 61, "") + xStreamAlias);
	    		reconnectEnabled = true;
			}
		}
		
		return fullReconnect;
	}
	

    /**
     * Clears url and disables reconnecting first, so a running Reconnector exits at its next check
     * and a closing session does not reschedule. It then closes the last session and unpublishes
     * the stream. An exception during unpublishing is logged, and the stream is still removed from
     * the map and detached.
     */
    private final void teardown()
	{
    	synchronized(lock)
    	{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.subSequence("", -65 - -59) + url);
			url = null;
			redirectUrl = null;
			reconnectEnabled = false;
			
			// The session is removed from the caster before it is closed, so sessionClosed does
			// not count it as the current session.
			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.concat(-20 - 44, ""));
		    	session.close();
			}
			
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The source index is read before closing so the stream can be removed from the
				// map afterward.
				int src = getStream().getSrc();
	
	    		try 
				{
	    			IApplicationInstance appInstance = getAppInstance();
	    			if (appInstance != null)
	    			{
	    		        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(23 * 63, ""), appInstance.getVHost().getName());
	    		        WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(333/69, ""), appInstance.getApplication().getName());
	    		        WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 38 - 50), appInstance.getName());
	    			}
	    	    	
	    	    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.concat(515/100, ""), "", 200, stream.getName());
	    			stream.close();
	    			stream.publish();
	    	    	stream.stopPublishing();
	    	    	stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e) { WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.concat(20 - 49, "") + e.toString()); }
				
				streams.removeStream(src);
				setStream(null);
			}
			
    	}
	}

	
	/**
	 * Feeds one chunk of network bytes to the decoder under lock; the decoder's callbacks into
	 * FrameReceiver therefore run while the lock is held.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				// A new decoder reuses the existing FrameReceiver, so timecodes continue across
				// reconnects unless resetStream dropped it.
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}
		
	    	byte[] bytes = null;
	    	// Uses the buffer's backing array when it can be read and passes bytes from index 0 up
	    	// to the limit; otherwise it copies limit bytes out of the buffer.
	    	int size = data.limit();
	    	try { bytes = data.array(); } catch(Exception e) {}
	    	if (bytes == null)
	    	{
	    		bytes = new byte[data.limit()];
	    		data.get(bytes);
	    	}
	
	    	decoder.addData(bytes, 0, size);
			
	    	// update measurement
			IMediaStream stream = getStream();
			// Stream and application counters each add the chunk size as one incoming message.
			if (stream != null)
				stream.getMediaIOPerformance().incrementMessagesIn(size, 1L);
			
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(size, 1L);
		}
	}

	public void sessionOpened(IoSession session)
	{
	}
	
	/**
	 * Only a stream that supports timecode control is reset; any other stream just gets a warning
	 * in the log.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(Base64.subSequence("", -56 - -19));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.subSequence("", 27 - 61));
			}
		}
	}

	/**
	 * Drops the FrameReceiver so the next decoder starts with firstFrame true and zeroed
	 * timecodes. It also clears the watchdog's staleness state so a fresh connection is not judged
	 * on old data.
	 */
	public void resetStream()
	{
		if (decoder != null)
		{
			decoder.reset();
		}
		frameReceiver = null;
		
		streamMissingTime = -1;
		streamLastSeq = -1;
	}

	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.concat(43 * 31, ""));
		
		synchronized(lock)
		{
			// Checked before removeSession so the answer reflects the session list as it stood
			// when the close happened.
			boolean isCurrentSession = isCurrentSession(session);
			
			removeSession(session);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.concat(33 * 59, "") + isCurrentSession + Base64.subSequence("", 26 + 68) + reconnectEnabled);
			// A stale session closing, or a close after teardown, does not start a reconnect.
			if (isCurrentSession && reconnectEnabled)
	    	{
	    		scheduleReconnect();
	    	}
		}
	}

	/**
	 * The expired flag is ignored; every shutdown does a full teardown.
	 */
	public void shutdown(boolean expired)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.concat(3 * 45, "") + url);
		teardown();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	/**
	 * Closes the current session and schedules a reconnect if enabled. Because the session is
	 * removed first, its later sessionClosed call does not schedule again, and any extra
	 * scheduling attempt is absorbed by reconnectScheduled.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.concat(30 - -36, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
		
			if (reconnectEnabled)
			{
				scheduleReconnect();
			}
		}
	}
	
	@Override
	public void forceReset()
	{
		this.resetConnection();
	}
	
	/**
	 * Only stores the target; it takes effect at the next connectSession. If parsing fails the
	 * field becomes null, and url is used again.
	 */
	public void doRedirect(String redirectUrl)
	{
		synchronized(lock)
		{
			this.redirectUrl = parseUrl(redirectUrl); 
		}
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.subSequence("", 402 / 113) + this.redirectUrl);
	}
	
	/*
	 * Watchdog Interface
	 */

	@Override
	public boolean doWatchdog()
	{
		// check if we are currently reconnecting - if so don't run
		synchronized(reconnectLock)
		{
			// The watchdog does not judge a stream that is still reconnecting. It sets
			// watchdogRunning under the same lock, so a Reconnector that wakes meanwhile sleeps
			// again.
			if (reconnectScheduled)
				return false;
			
			watchdogRunning = true;
		}
		
		boolean res = false;
		// An exception is logged and the running flag is still cleared, so a failing check cannot
		// block reconnects forever.
		try{ res = doWatchdogInternal(); } catch (Exception e) { WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.subSequence("", 102 + 76) + e.toString()); }
		
		synchronized(reconnectLock)
		{
			watchdogRunning = false;
		}
		
		return res;
	}
	
	/**
	 * Judges liveness by the sequence number of the last play packet. The reason code records the
	 * outcome: 1 means the timeout is disabled, 2 no session, 4 no stream, 100 data is flowing and
	 * 101 no new data. Every path returns false.
	 */
	public boolean doWatchdogInternal()
	{
		// if we can't run, return
		if (this.validateMediaCaster() == false)
			return false;
		
		long now = System.currentTimeMillis();
		
		int streamTimeoutReason = 0;
		
		// is timeout disabled?
		if (streamTimeout <= 0)
		{
			streamTimeoutReason = 1;
		}
		else
		{
			synchronized(lock)
			{
				// no session
		    	if(getLastSession() == null)
		    	{
		    		streamTimeoutReason = 2;
		    	}
		    	else
		    	{
					IMediaStream mediaStream = getStream();
					if (mediaStream == null)
					{
						streamTimeoutReason = 4;
					}
					else
					{
						streamTimeoutReason = 100;
				    	boolean noData = false;
				    	boolean timedOut = false;
						
						List mediaData = mediaStream.getPlayPackets();
						if (mediaData.size() == 0)
						{
							noData = true;
						}
						else
						{
							// An empty packet list, or the same last sequence as the previous
							// check, counts as no new data.
							AMFPacket packet = (AMFPacket)mediaData.get(mediaData.size()-1);
							long seq = packet.getSeq();
							if (seq != streamLastSeq)
							{
								streamLastSeq = seq;
							}
							else
							{
								noData = true;
							}
						}
						
						if (noData)
						{
							streamTimeoutReason = 101;
			    			// fill in timeout sofar to help track the timeout activity
							if (streamMissingTime == -1)
							{
								streamMissingTime = now;
							}
							else if (now - streamMissingTime > this.streamTimeout)
							{
								timedOut = true;
							}
						}
						else
						{
							streamMissingTime  = -1;
						}
						
						if (timedOut)
						{
		    				// restart the mediacaster stream
			    			if (this.resetMediaCaster())
			    			{
								this.setStreamRunning(false);
								this.setStreamTimeoutLastReset(now);
								
								WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.concat(63 * 5, "") + url + FileChunk.concat(23 + 1, ""));
								// forceReset closes the session and schedules a Reconnector, whose
								// resetStream call clears streamMissingTime.
								this.forceReset();
			    			}
						}
						else if (!noData)
						{
							this.setStreamRunning(true);
						}
					}
		    	}
			}
		}
		
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(now);
		
		
    	return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	/**
	 * The listener set ignores a listener that is already registered.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify listener)
	{
    	synchronized(metaDataListeners)
    	{
    		metaDataListeners.add(listener);
    	}
	}

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
	{
		boolean result;
    	synchronized(metaDataListeners)
    	{
    		result = metaDataListeners.remove(listener);
    	}
    	
    	return result;
	}

	public void notifyMetaDataHeaderData(Map<String, String> metaData)
	{
    	// Listeners are copied under the monitor and called outside it, so a callback can add or
    	// remove listeners without disturbing the iteration or holding the monitor.
    	List<IShoutCastMetaDataNotify> listenersClone = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized(metaDataListeners)
    	{
    		listenersClone.addAll(metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener : listenersClone)
    	{
    		listener.onHeaderData(this, metaData);
    	}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
    	List<IShoutCastMetaDataNotify> listenersClone = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized(metaDataListeners)
    	{
    		listenersClone.addAll(metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener : listenersClone)
    	{
    		listener.onMetaData(this, metaData);
    	}
	}
	
	public void notifyAACEncodeInfo(int sampleRate, int channels, int samplesPerFrame)
	{
    	List<IShoutCastMetaDataNotify> listenersClone = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized(metaDataListeners)
    	{
    		listenersClone.addAll(metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener : listenersClone)
    	{
    		listener.onAACEncodeInfo(this, sampleRate, channels, samplesPerFrame);
    	}

	}
	
	public void notifyMP3EncodeInfo(int frequency, int channels, int samplesPerFrame)
	{
    	List<IShoutCastMetaDataNotify> listenersClone = new ArrayList<IShoutCastMetaDataNotify>();
    	synchronized(metaDataListeners)
    	{
    		listenersClone.addAll(metaDataListeners);
    	}
    	
    	for(IShoutCastMetaDataNotify listener : listenersClone)
    	{
    		listener.onMP3EncodeInfo(this, frequency, channels, samplesPerFrame);
    	}
	}

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}
	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}
	
	/**
	 * MetaDataProvider assumes ascending timecodes, so packets must be added in timecode order.
	 */
	public void addPacketToMetaDataPackets(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.metaDataPackets.add(packet);
		}
	}
	
	/**
	 * Setting the header under lock keeps it ordered against connectSession, which clears it under
	 * the same lock.
	 */
	public void setHeaderMetaDataPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			this.headerPacket.set(packet);
		}
	}

	/**
	 * Holds the timing state of one decoded stream. timecode counts milliseconds since the first
	 * frame, and sampleCounter counts samples since the last format change. On a format change the
	 * base moves to the current timecode and the counter restarts, so timecodes stay continuous.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
	    boolean firstFrame = true;
	    long timecodeOffset = 0;
	    long sampleCounter = 0;
	    long timecode = 0;
	    int frameCount = 0;
		
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3TimecodeBase = 0;

		int aacSampleRate = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacTimecodeBase = 0;
		
		/**
		 * Records the MP3 format of the frames currently held in packetBuffer.
		 */
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
	    
	    public FrameReceiver()
	    {
	    }

	    /**
	     * Converting a running sample count, instead of adding per-frame milliseconds, keeps
	     * integer truncation from piling up. Example: 3456 samples at 44100 Hz give 3456000 /
	     * 44100 = 78 ms. A sample rate of zero throws ArithmeticException.
	     */
	    private final long sampleCountToMillis(long samples, int samplerate)
	    {
    		return (samples * 1000) / samplerate;
	    }
	    
	    /**
	     * Build a metadata AMFPacket from the information in the metadata tags 
	     */
	    private final AMFPacket buildMetaDataPacket(Map metaData, String name, int streamSrc)
	    {
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataArray = new AMFDataMixedArray();
			
			WMSLogger logger = null;
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

			if (logger != null)
				logger.debug(Base64.subSequence("", 875/156));

			Set<String> ks = metaData.keySet();
			for(String key : ks)
			{
				String value = (String)metaData.get(key);
				
				if (logger != null)
					logger.debug(Base64.subSequence("", 72 - 35) + key + Base64.subSequence("", 41 * 9) + value);
				
                if (key.equals(FileChunk.concat(110 + 97, "")))
                {
                	int intValue = 0;
                	try{intValue = Integer.parseInt(value);}catch(Exception e){}
                    dataArray.put(key, new AMFDataItem((double)intValue));
                }
                else if (key.equals(FileChunk.concat(-19 - -22, "")))
                {
                	int intValue = 0;
                	try{intValue = Integer.parseInt(value);}catch(Exception e){}
                    dataArray.put(key, new AMFDataItem((double)intValue));
                }
                else if (key.equals(FileChunk.concat(15 * 43, "")))
                {
                	int intValue = 0;
                	try{intValue = Integer.parseInt(value);}catch(Exception e){}
                    dataArray.put(key, new AMFDataItem((double)intValue));
                }
                else if (key.equals(Base64.subSequence("", 32 - 24)))
                {
                	int intValue = 0;
                	try{intValue = Integer.parseInt(value);}catch(Exception e){}
                    dataArray.put(key, new AMFDataItem((double)intValue));
                }
                else
                	dataArray.put(key, new AMFDataItem(value));
			}

		    dataList.add(new AMFDataItem(name));
		    dataList.add(dataArray);
		    
		    byte[] metaDataBuffer = dataList.serialize();
			int dataSize = metaDataBuffer.length;
			AMFPacket metaDataPacket = new AMFPacket(IVHost.CONTENTTYPE_DATA, streamSrc, dataSize);
			metaDataPacket.addData(metaDataBuffer,  0,  dataSize);
	    	
			return metaDataPacket;
	    }
	    
		public void onMetaData(Map<String, String> metaData)
		{
			// Listeners are notified before the lock is taken, and a listener exception is logged
			// so it cannot stop the metadata from reaching the stream.
			try{notifyMetaDataMetaData(metaData); }catch(Exception e) {WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.subSequence("", -64 - -61) + e.toString());}
			
		    synchronized(lock)
		    {
			    IMediaStream stream = getStream();
			    if (sendOnMetaDataEvents && stream != null)
				{
					// The cached copy is stamped with the current timecode so MetaDataProvider can
					// pick it for players starting at or after this point.
					AMFPacket metaDataPacket = buildMetaDataPacket(metaData, Base64.subSequence("", 972/140), stream.getSrc());

					metaDataPacket.setAbsTimecode(timecode);
					metaDataPackets.add(metaDataPacket);
			
					// clone the event and send this to the stream
					metaDataPacket = buildMetaDataPacket(metaData, Base64.subSequence("", 60 + 91), stream.getSrc());
					AMFDataList metaDataList = new AMFDataList(metaDataPacket.getData());
					
			        // Writes the data packet into the stream at the current timecode, marked
			        // absolute, using the type, timecode, size, start and data sequence.
			        stream.setDataType(IVHost.CONTENTTYPE_DATA);
			        stream.setDataTC(timecode, true);
			        stream.setDataSize(metaDataPacket.getSize());
			        stream.startDataPacket();
			        stream.addDataData(metaDataPacket.getData(), 0, metaDataPacket.getSize());
			        
			        
				}
		    }
		}

		public void onHeaderData(Map<String, String> metaData)
		{
			try{notifyMetaDataHeaderData(metaData); }catch(Exception e) {WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.concat(795 / 170, "") + e.toString());}
			
		    synchronized(lock)
		    {
			    IMediaStream stream = getStream();
			    if (sendOnMetaDataEvents && stream != null)
				{
				    // Header data only replaces the cached header packet; nothing is written into
				    // the live stream.
				    headerPacket.set(buildMetaDataPacket(metaData, FileChunk.concat(345/103, ""), stream.getSrc()));
			
				}
		    }
		}

		public void onCodecConfigAAC(AACFrame frame, byte[] buffer, long bufferIndex)
		{
		    synchronized(lock)
		    {
				IMediaStream stream = getStream();
			    if (stream != null)
				{
					// The codec configuration is placed at absolute timecode 0, before any frame.
					stream.setAudioTC(0, true);
	
					int format = 10;
					int config = (format << 4) | frame.getRateIndex(); 
					config = (config << 1) | frame.getChannelIndex();
					
					byte[] codecConfig = new byte[4];
					// FLV audio tag header: 0xAF marks AAC and 0 marks a sequence header. AACUtils
					// fills the two AudioSpecificConfig bytes from offset 2.
					codecConfig[0] = (byte)0xAF;
					codecConfig[1] = 0;

					AACUtils.encodeAACCodecConfig(frame, codecConfig, 2);
					
					stream.setAudioSize(codecConfig.length);
					stream.startAudioPacket();
					stream.addAudioData(codecConfig, 0, codecConfig.length);
				}
			}
		}
		
		public void onFrameAAC(AACFrame frame, byte[] buffer, long bufferIndex)
		{
		    synchronized(lock)
		    {
				IMediaStream stream = getStream();
			    if (stream != null)
				{
					int sampleCount = frame.getSampleCount();
					int sampleRate = frame.getSampleRate();
					int channels = frame.getChannels();
					
					// The first frame records the format and notifies listeners. A later change in
					// rate, frame size or channels notifies them again and rebases the timecode.
					if (aacSampleRate == -1)
					{
						aacSampleRate = sampleRate;
						aacChannels = channels;
						aacSamplesPerFrame = sampleCount;
						notifyAACEncodeInfo(aacSampleRate, aacChannels, aacSamplesPerFrame);
					}
					
					if (aacSampleRate != sampleRate || aacSamplesPerFrame != sampleCount || aacChannels != channels)
					{
						aacSampleRate = sampleRate;
						aacSamplesPerFrame = sampleCount;
						aacChannels = channels;
						notifyAACEncodeInfo(aacSampleRate, aacChannels, aacSamplesPerFrame);
						aacTimecodeBase = timecode;
						sampleCounter = 0;
					}
					
					long packetTC = 0;

					if (firstFrame)
					{
						packetTC = 0;
						sampleCounter = 0;
						timecode = 0;
					}
					else
					{
						// Timecodes are sent as deltas. Example: 1024-sample frames at 44100 Hz
						// give a counter of 1024, timecode 23 and delta 23 for the second frame,
						// then 2048, 46 and 23 for the third.
						sampleCounter += sampleCount;
						
						long newTimecode = aacTimecodeBase + sampleCountToMillis(sampleCounter, sampleRate);
						packetTC = newTimecode - timecode;
						timecode += packetTC; 
					}

					// Only the first frame is marked as absolute, at 0; every later frame is
					// relative to the previous one.
					stream.setAudioTC(packetTC, firstFrame);
					
					// Skips the first 7 bytes of the frame, the size of an ADTS header without
					// CRC, and prefixes 0xAF, 1, which marks a raw AAC frame in FLV.
					int dataLength = frame.getSize() - 7;
					byte[] packet = new byte[2];
					packet[0] = (byte)0xAF;
					packet[1] = 1;
		
					stream.setAudioSize(packet.length + dataLength);
					stream.startAudioPacket();
					stream.addAudioData(packet, 0, packet.length);
					stream.addAudioData(buffer, (int)(bufferIndex + 7), dataLength);
		
					firstFrame = false;
				}
			}
		}

		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frame, byte[] header, byte[] trailer) 
		{
    	    synchronized(lock)
    	    {
				// Format tracking runs even when there is no stream, so listeners still learn the
				// MP3 parameters.
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(mp3Frequency, mp3Channels, mp3SamplesPerFrame);
					mp3TimecodeBase = timecode;
					sampleCounter = 0;
				}
				
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long packetTC = 0;
	
					if (firstFrame)
					{
						packetTC = 0;
						sampleCounter = 0;
						timecode = 0;
					}
					else
					{
						sampleCounter += samplesPerFrame;
						
						long newTimecode = mp3TimecodeBase + sampleCountToMillis(sampleCounter, frequency);
						packetTC = newTimecode - timecode;
						timecode += packetTC; 
					}
			        
					// In buffered mode, frame and trailer bytes pile up in packetBuffer, and the
					// header is added once per packet at flush time. Otherwise each frame becomes
					// its own packet with header, frame and trailer.
					if (packetBufferSize > 1)
					{
						// create the packet buffer on first use
						if (packetBuffer == null)
						{
							packetBuffer = new PacketBuffer(packetBufferSize);
						}
						
						// The buffer is flushed before the new frame is added whenever the
						// recorded format differs, so one packet never mixes formats.
						if (packetInfo.isSet()) // if the packet info is set - validate this data
						{
							if (!packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
								packetBuffer.flush(stream, header);
						}
	
						// The buffer keeps only the timecode of its first frame; later calls
						// before a flush are ignored.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(frame.length + trailer.length);
						packetBuffer.add(frame, 0, frame.length);
						packetBuffer.add(trailer, 0, trailer.length);
						packetBuffer.inc();
					
						// The buffer is flushed once it holds packetBufferSize frames. Example:
						// with 4, the fourth frame triggers the write.
						if (packetBuffer.frameCount >= packetBufferSize)
							packetBuffer.flush(stream, header);
					
						// packetInfo is updated after adding, so the next frame compares against
						// the format just buffered.
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
						
					}
					else
					{
						stream.setAudioTC(packetTC, firstFrame);
						stream.setAudioSize(frame.length + header.length + trailer.length);
						stream.startAudioPacket();
					
						stream.addAudioData(header, 0, header.length);
						stream.addAudioData(frame, 0, frame.length);
						stream.addAudioData(trailer, 0, trailer.length);
					}
	
					firstFrame = false;
				}
    	    }
		}

		/**
		 * Returns without locking when there is no stream; otherwise it trims the stream under
		 * lock.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream == null)
				return;

		    synchronized(lock)
		    {
		    	stream.trim();
		    }
		}

	}

	/**
	 * Runs on the vhost thread pool. It first resets decoder timing, stream timecodes and the
	 * running state, then retries until it connects or finds reconnecting no longer wanted. Each
	 * exit path inside the loop clears reconnectScheduled; an exception, including an interrupted
	 * sleep, is logged and ends the task.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;
		
		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				setStreamRunning(false);

				// reconnect loop - keep trying until success
				while(true)
				{
					// get a delay value for this reconnect attempt
					long now = System.currentTimeMillis();
					int delay = getReconnectDelay(now);
					// Each attempt waits at least 100 ms, whatever getReconnectDelay returns.
					delay = Math.max(delay, 100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(106 + 30, "") + delay);
					
					// perform the sleep
					if (delay > 0)
					{
						Thread.sleep(delay);
					}
					
					// if watchdog is running - sleep more
					synchronized(reconnectLock)
					{
						// The continue returns to the top, so a running watchdog costs another
						// full delay before the attempt.
						if (watchdogRunning)
							continue;
					}
					
					// check on each attempt that the stream item is still valid
					boolean run = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					setConnectLastAttempt(now);
					// The attempt time is recorded and the timeout state reset before connecting,
					// so the watchdog does not count the reconnect gap as staleness.
					resetStreamTimeout();
			    	
					synchronized(lock)
					{
				    	// Clearing the flag before leaving lets a later scheduleReconnect submit a
				    	// new task.
				    	if(url == null || !reconnectEnabled || !run)
				    	{
	    					synchronized(reconnectLock)
	    					{
	    						reconnectScheduled = false;
	    					}
				    		break;
				    	}
				    	
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
				    	// connectSession takes the same lock again, which the JVM monitor allows
				    	// because it is reentrant.
				    	IoSession session = connectSession();
				    	if (session != null)
				    	{
				    		setConnectLastSuccess(now);
				    		
				    		addSession(session);
				    		
					    	synchronized(reconnectLock)
					    	{
					    		reconnectScheduled = false;
					    	}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);

							break;
				    	}
				    	else
				    	{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
				    	}
					}
				}
			}
	    	catch(Exception e) 
	    	{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.subSequence("", -21 - -36) + e.toString());
	    	}
		}
	}

	/**
	 * Collects MP3 frame bytes for several frames and writes them as one audio packet. The first
	 * flush is at absolute 0; each later flush sends the gap between its first frame and the
	 * previous packet's first frame. Example: 26 ms frames in groups of 4 give packets starting at
	 * 0 and 104, sent as 0 (absolute) and then 104.
	 */
	class PacketBuffer 
	{
	    byte[] data = null;
	    int length = 0;
	    int frameCount = 0;
	    long timecode = 0;
	    int maxPackets = 0;
	    long firstTimecode = -1;
	    long lastTimecode = -1;
		
		public PacketBuffer(int maxPackets)
		{
		    this.maxPackets = maxPackets;
		}

    	public void flush(IMediaStream stream, byte[] mp3SoundHeader)
    	{
    		// length and frameCount are reset even when nothing was written.
    		if (data != null && length > 0)
    		{
		    	if (lastTimecode < 0)
		    		stream.setAudioTC(0, true);
		    	else
		    		stream.setAudioTC(firstTimecode - lastTimecode, false);
		    	
		    	lastTimecode = firstTimecode;
		    	firstTimecode = -1;
		    	
		        stream.setAudioSize(mp3SoundHeader.length + length);
		        stream.startAudioPacket();
		        
		        stream.addAudioData(mp3SoundHeader, 0, mp3SoundHeader.length);
		        stream.addAudioData(data, 0, length);
    		}

	        length = 0;
	        frameCount = 0;
	    }

	    public void setTimecode(long val)
	    {
	    	if (firstTimecode < 0)
	    		firstTimecode = val;
	    }
	    
	    public void setSize(int size)
	    {
	    	// if initialization has not occurred - perform it
	    	if (data == null)
	    	{
	    		// Shift binds looser than multiplication, so capacity is (max(size, 512) *
	    		// maxPackets) * 2. Example: size 418 and maxPackets 4 give 4096 bytes. The array
	    		// is sized once and never grown.
	    		data = new byte[Math.max(size, 512) * maxPackets << 1];
	    	}
	    }

	    public void inc()
	    {
	    	frameCount++;
	    }
	    
	    public void add(byte[] buff, int offset, int len)
	    {
	    	// if initialization has not occurred - perform it
	    	if (data == null)
	    	{
	    		// Same sizing as setSize, in case add is called before setSize.
	    		data = new byte[Math.max(len, 512) * maxPackets << 1];
	    	}

	        System.arraycopy(buff, offset, data, length, len);
	        
	        length += len;
	    }
	}

	/**
	 * Records stream format; -1 means not yet set. isSet is true once either the MP3 or the AAC
	 * frequency has been set.
	 */
	class PacketInfo
	{
	    int mp3Frequency = -1;
	    int mp3SamplesPerFrame = -1;
	    int mp3Channels = -1;

	    int aacFrequency = -1;
	    int aacSamplesPerFrame = -1;
	    int aacChannels = -1;
		
	    public PacketInfo()
	    {
		}
	
	    public boolean isSet()
	    {
	    	return mp3Frequency != -1 || aacFrequency != -1;
	    }
	    
	    public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
	    {
	    	if (this.aacFrequency == frequency && this.aacSamplesPerFrame == samplesPerFrame && this.aacChannels == channels)
	    		return true;
	    	
	    	return false;
	    }

	    public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
	    {
	    	if (this.mp3Frequency == frequency && this.mp3SamplesPerFrame == samplesPerFrame && this.mp3Channels == channels)
	    		return true;
	    	
	    	return false;
	    }

	    public int getMP3frequency()
		{
			return mp3Frequency;
		}
	
		public void setMP3frequency(int frequency)
		{
			this.mp3Frequency = frequency;
		}
	
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
	
		public void setMP3samplesPerFrame(int samplesPerFrame)
		{
			this.mp3SamplesPerFrame = samplesPerFrame;
		}
	
		public int getMP3channels()
		{
			return mp3Channels;
		}
	
		public void setMP3channels(int channels)
		{
			this.mp3Channels = channels;
		}

	    public int getAACfrequency()
		{
			return aacFrequency;
		}
	
		public void setAACfrequency(int frequency)
		{
			this.aacFrequency = frequency;
		}
	
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
	
		public void setAACsamplesPerFrame(int samplesPerFrame)
		{
			this.aacSamplesPerFrame = samplesPerFrame;
		}
	
		public int getAACchannels()
		{
			return aacChannels;
		}
	
		public void setAACchannels(int channels)
		{
			this.aacChannels = channels;
		}
	}
}
