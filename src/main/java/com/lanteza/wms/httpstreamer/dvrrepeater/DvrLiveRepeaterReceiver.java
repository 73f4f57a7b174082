/*
 * Receives a live stream's video packets as a DVR repeater edge and applies them to the stream's
 * DVR stream manager. Each packet arrives in fragments, which are put back together in a buffer
 * sized to the packet length; the full packet is decoded into a DvrRepeaterHolder and sent on by
 * repeater type to manifest, state, reset, purge or message handling. Audio and data fragments are
 * only counted and never stored. init must run first, because it sets the stream, application
 * instance, stream name and packetizer name that the other methods use. The first video fragment
 * replaces the stream's packetizer with a repeater-edge one, and close removes it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Read from the DVR properties in init, keeping false when the property is absent; it only
	 * gates info logging, while errors are logged regardless.
	 */
	private boolean debugEnabled = false;

	private IMediaStream mediaStream = null;

	/**
	 * Holds the video packet being rebuilt. It is null between packets, allocated at packetLen on
	 * the first fragment, and dropped once videoLevel reaches packetLen.
	 */
	private byte[] videoBuffer = null;
	
	/**
	 * Together with packetizerName, this is the key for every packetizer lookup, removal and
	 * creation in this class.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Starts true so the first addVideoData call runs resetPacketizer exactly once for the life of
	 * this receiver.
	 */
	private boolean needsRepeaterEdge = true;

	// true while the deserialize/encryption error has not been logged yet
	private boolean encryptionErrorLogged = true;
	
	public DvrLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(FileChunk.concat(47 * 61, ""), debugEnabled);
		
		streamName = mediaStream.getName();
		
		// The name is first parsed as a media caster id string. If the parsed name contains a
		// fixed marker, it is decoded as a stream URL; when decoding returns null, streamName
		// keeps the full unparsed name from the stream, not the parsed one.
		String streamParams = MediaCasterItem.parseIdString(streamName).getName();
		
		if (streamParams.indexOf(Base64.subSequence("", 4 + 119)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamParams);
			if (decodedStreamName != null)
			{
				streamName = decodedStreamName;
			}
		}
		else
		{
			streamName = streamParams;
		}

		packetizerName = mediaStream.getLiveStreamPacketizer();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(18 + 77, ""), FileChunk.concat(14 - 42, ""), getContextStr(), streamName, packetizerName));
		}
	}
	
	@Override
	public void close()
	{
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(51 + 44, ""), Base64.subSequence("", 35 * 35), getContextStr()));
		}
		
		// The base receiver is closed first, then the packetizer kept under this receiver's key is
		// removed from the stream map.
		super.close();
		
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	/**
	 * Removes any packetizer stored under streamName/packetizerName, fetches it again with the
	 * third argument true, and marks the result as a repeater edge. Both steps run under the map's
	 * packetizer lock so other code holding that lock cannot see the gap between them.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence("", 57 * 45), Base64.subSequence("", 116 - 64), getContextStr(), streamName, packetizerName));
		}
		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamDvr = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			liveStreamDvr.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Bytes still expected for the current audio packet: packet length minus bytes counted so far,
	 * so 1000 with audioLevel 300 gives 700.
	 */
	public int getAudioMissing(int audioLen)
	{
		return audioLen - super.audioLevel;
	}

	public int getDataMissing(int dataLen)
	{
		return dataLen - super.dataLevel;
	}
	
	public int getVideoMissing(int videoLen)
	{
		return videoLen - super.videoLevel;
	}

	/**
	 * Only counts bytes and discards the payload. With packetLen 1000, fragments of 600 and 400
	 * move audioLevel to 600, then to 1000, which wraps back to 0 for the next packet.
	 */
	public void addAudioData(byte[] data, int offset, int length, int packetLen, long timecode)
	{
		super.audioLevel += length;
		if(super.audioLevel >= packetLen)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int packetLen, long timecode)
	{
		super.dataLevel += length;
		if(super.dataLevel >= packetLen)
			super.dataLevel = 0;
	}
		
	/**
	 * Allocates only when no buffer is held, so later fragments of the same packet reuse it and a
	 * different packetLen on those fragments is ignored. Allocation also restarts videoLevel at 0.
	 */
	private final void allocateVideoBuffer(int len)
	{
		if(videoBuffer == null)
		{
			videoBuffer = new byte[len];
			super.videoLevel = 0;
		}
	}

	/**
	 * Appends the fragment at videoLevel. Once the total reaches packetLen, the whole buffer is
	 * decoded and applied, then the buffer and level are cleared. With packetLen 2048, two
	 * 1024-byte fragments give levels 1024 and 2048, and only the second call processes the
	 * packet.
	 */
	public void addVideoData(byte[] data, int offset, int length, int packetLen, long timecode)
	{
		if (needsRepeaterEdge)
		{
			resetPacketizer();
			needsRepeaterEdge = false;
		}
		
		allocateVideoBuffer(packetLen);
		
		try
		{
			// A copy failure is logged but does not stop the method, so videoLevel still advances
			// by length below.
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(660 / 139, ""), FileChunk.concat(1119 / 234, ""), getContextStr(), e.toString()));
		}
		
		super.videoLevel += length;
		try
		{
			if(super.videoLevel >= packetLen && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				
				if (liveStreamPacketizer != null)
				{
					if (liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						DvrStreamManagerBase dvrStreamManager = (DvrStreamManagerBase)liveStreamPacketizer;
						
						// Each complete packet refreshes the manager's touch time with the current
						// clock.
						dvrStreamManager.touch(System.currentTimeMillis());
						
						String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
						
						// Decoding goes ahead when the buffer does not sniff as encrypted, or when
						// a shared secret is configured. Encrypted data with no secret falls to
						// the else branch, which logs once.
						if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(encryptionRepeaterSharedSecret))
						{
							DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, encryptionRepeaterSharedSecret);
							// A null holder means deserialization failed. It is logged at most
							// once per receiver, and only when a secret is set.
							if (holder == null)
							{
								if (encryptionErrorLogged && !StringUtils.isEmpty(encryptionRepeaterSharedSecret))
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.concat(156 / 39, ""), Base64.subSequence("", 41 * 15), getContextStr(), FileChunk.concat(-57 - -41, "")));
									encryptionErrorLogged = false;
								}
							}
							else
							{
								String versionedStreamName = holder.getVersionedStreamName();
								
								if (debugEnabled)
								{
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(-11 - 14, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), holder));
								}
								
								// Repeater types not listed here are ignored without logging.
								switch(holder.getRepeaterType())
								{
									case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST: {
										dvrStreamManager.initialManifest(versionedStreamName, holder.getManifest());
										break;
									}
									case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES: {
										dvrStreamManager.addManifestEntries(versionedStreamName, holder.getManifestEntries());
										break;
									}
									case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END: {
										dvrStreamManager.initialManifestEnd(versionedStreamName);
										break;
									}
									case DvrRepeaterHolder.REPEATER_STATE_INFO: {
										dvrStreamManager.stateChange(versionedStreamName, holder.getState());
										break;
									}
									case DvrRepeaterHolder.REPEATER_RESET: {
										dvrStreamManager.resetStream();

										break;
									}
									case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES: {
										
										DvrManifestEntryRangeGroup rangeGroup = holder.getEntryRanges();
										
										if (debugEnabled)
										{
											WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.concat(65 + 91, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(holder.getRepeaterType()), rangeGroup));
										}
										
										dvrStreamManager.purgeManifestEntries(versionedStreamName, rangeGroup);
										
										break;
									}
									case DvrRepeaterHolder.REPEATER_MSG: {
									
										String msg = holder.getRepeaterMessage();
										
										// Only two fixed messages are acted on: the first rebuilds
										// the packetizer the same way as resetPacketizer, the
										// second adds a heartbeat item. Any other message is
										// ignored.
										if (msg.equals(Base64.subSequence("", 42 + 123)))
										{
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerName);
												ILiveStreamPacketizer liveStreamDvr = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												liveStreamDvr.setRepeaterEdge(true);
												IDvrStreamManager newDvrStreamManager = (IDvrStreamManager)liveStreamDvr;
											}
										}
										else if (msg.equals(FileChunk.concat(50 - 2, "")))
										{
											dvrStreamManager.addRepeaterHeartBeatItem();
										}
										
										break;
									}
								
								}
							}
						}
						else
						{
							// encrypted data arrived but no shared secret is configured
							if (encryptionErrorLogged)
							{
								WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence("", 3 - -42), Base64.subSequence("", 766 / 110), getContextStr(), Base64.subSequence("", -65 - 29)));
								encryptionErrorLogged = false;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any processing exception is logged and swallowed, so the reset below still runs.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 35 * 53) + e.toString());
			e.printStackTrace();
		}
		
		// This runs even after a failed decode or copy, so the next fragment always starts a new
		// packet with a fresh buffer.
		if(super.videoLevel >= packetLen)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

	/**
	 * Builds a log prefix from the application name, instance name and stream name. Before init
	 * has set appInstance, a fixed prefix plus the stream name is used instead.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		
		if (appInstance != null)
		{
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
		{
			contextStr = FileChunk.concat(251 / 63, "") + streamName;
		}
		return contextStr;
	}

}
