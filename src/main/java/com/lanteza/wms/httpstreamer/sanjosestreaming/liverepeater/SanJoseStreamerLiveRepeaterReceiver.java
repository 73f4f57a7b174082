/*
 * Rebuilds serialized repeater messages from the video channel and feeds each one to the stream's
 * San Jose packetizer. Each message arrives as fragments that addVideoData appends to a buffer
 * sized to the declared total. Once the level reaches that total, the buffer is deserialized into
 * a holder, and its type picks a packetizer call: start, add to or end a chunk, reset, set codec
 * info, set metadata, or re-register. The audio and data channels only move level counters. init
 * fixes the stream name and packetizer id that key every packetizer lookup. close and
 * resetTimecodes clear the partial message and re-arm initPending, so the next video data
 * re-creates the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> selfClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	/**
	 * Holds the one message being reassembled; it is allocated on that message's first fragment
	 * and set back to null once the message is complete or the stream is reset.
	 */
	private byte[] repeaterBuffer = null;
	
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Reset to zero on an end holder and on internal reset, and incremented for each TS or
	 * metadata holder.
	 */
	private int chunkCount = 0;
	/**
	 * Stays true from init or reset until the first video data arrives; while true, the next
	 * addVideoData rebuilds the packetizer before copying any bytes.
	 */
	private boolean initPending = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();
		
		// Only the name part of the parsed id string is used; names containing the marker are
		// taken to be URL-encoded.
		String baseStreamName = MediaCasterItem.parseIdString(streamName).getName();
		
		if (baseStreamName.indexOf(FileChunk.concat(1345 / 231, ""))>=0)
		{
			String streamNameIn = LiveMediaStreamURL.decodeURLToStreamName(baseStreamName);
			if (streamNameIn != null)
				streamName = streamNameIn;
		}
		else
		{
			streamName = baseStreamName;
		}
		
		packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+ ""+appInstance.getName() + ""+streamName;
	}

	/**
	 * Drops any partial message and re-arms initPending, so the next video fragment starts a fresh
	 * message on a freshly created packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(selfClass).info(FileChunk.concat(113 - 75, "")+getContextStr()+""+packetizerId);

		repeaterBuffer = null;
		
		chunkCount = 0;
		initPending = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 25 * 25)+getContextStr()+""+streamName+""+packetizerId);
		// The packetizer is removed under the same name and id that init computed, and before the
		// local state is cleared.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();

		internalResetStream();
	}

	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(selfClass).info(Base64.subSequence("", 47 * 33)+getContextStr()+""+streamName+""+packetizerId);
		
		// Holding the packetizer lock makes remove, re-fetch and marking happen as one step for
		// any code that synchronizes on the same lock.
		synchronized (streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			livePacketizer.setRepeaterEdge(true);
		}	
	}	
	
	/**
	 * Returns how many bytes of the current message are still due, e.g. a count of 1000 with a
	 * level of 600 gives 400; the data and video variants below work the same way.
	 */
	public int getAudioMissing(int audioPacketCount)
	{
		return audioPacketCount - super.audioLevel;
	}

	public int getDataMissing(int dataPacketCount)
	{
		return dataPacketCount - super.dataLevel;
	}
	
	public int getVideoMissing(int videoPacketCount)
	{
		return videoPacketCount - super.videoLevel;
	}

	/**
	 * The bytes are not kept; only the level moves. With audioLen 1000 and fragments of 600 and
	 * 400, the level goes to 600, then reaches 1000 and wraps to 0.
	 */
	public void addAudioData(byte[] bytes, int offset, int length, int audioLen, long ts)
	{
		super.audioLevel = super.audioLevel + length;
		if (super.audioLevel >= audioLen)
			super.audioLevel = 0;

	}

	public void addDataData(byte[] bytes, int offset, int length, int dataLen, long ts)
	{
		super.dataLevel = super.dataLevel + length;
		if (super.dataLevel >= dataLen)
			super.dataLevel = 0;

	}

	/**
	 * Allocates only when no buffer exists, so every fragment of one message lands in the same
	 * array starting from level 0.
	 */
	private final void allocateBuffer(int videoLen)
	{
		if (repeaterBuffer==null)
		{
			repeaterBuffer = new byte[videoLen];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] bytes, int offset, int length, int videoLen, long ts)
	{
		
		if (initPending)
		{
			resetRepeaterEdge();
			initPending = false;
		}

		allocateBuffer(videoLen);

		try
		{
			// Fragments are appended at the current level, so they must arrive in order. A copy
			// that would overrun the buffer throws, and the exception is logged here.
			System.arraycopy(bytes, offset, repeaterBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence("", 448 / 92)+getContextStr()+""+packetizerId+FileChunk.concat(47 - -19, "")+e.toString());
		}

		// The level advances even when the copy failed, so message boundaries stay in step with
		// the lengths the sender declared.
		super.videoLevel = super.videoLevel + length;

		
		int repeaterType = -1;
		try
		{
			// we have a completed video message
			if (super.videoLevel >= videoLen && repeaterBuffer!=null)
			{
				// Example: videoLen 3000 sent as three 1000-byte fragments leaves the level at
				// 1000 and 2000, and the third fragment reaches 3000 and triggers this block.
				MediaStreamMap streams = stream.getStreams();

				ILiveStreamPacketizer lpacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (lpacketizer != null && lpacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose livePacketizer = (LiveStreamPacketizerSanJose)lpacketizer;
					// Marks the packetizer as active at the current time before the holder is
					// applied.
					livePacketizer.touch(System.currentTimeMillis());
					// A null holder leaves the packetizer untouched, but the buffer is still
					// cleared below.
					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					if (holder != null)
					{
						
						repeaterType = holder.getRepeaterType();
						
						switch(repeaterType)
						{
							case SanJoseRepeaterHolder.REPEATER_START:
								livePacketizer.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							
							case SanJoseRepeaterHolder.REPEATER_END:
								chunkCount = 0;
								livePacketizer.endChunkTS(holder.getTimecode());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_TS:
								chunkCount++;
								livePacketizer.addToChunkTS(holder.getHolder());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_RESET:
								livePacketizer.resetStream();
								break;

							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
								livePacketizer.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
								livePacketizer.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;

							case SanJoseRepeaterHolder.REPEATER_METADATA:
								chunkCount++;
								livePacketizer.setMetaData(holder.getHolder());
								break;
								
							case SanJoseRepeaterHolder.REPEATER_MSG:
								// Only a message equal to this one string triggers the same
								// remove-and-recreate as resetRepeaterEdge; any other message is
								// ignored.
								if (holder.getRepeaterMessage().equals(Base64.subSequence("", 53 * 53)))
								{
									synchronized (streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerId);
										
										LiveStreamPacketizerSanJose livePacketizerReg = null;
										ILiveStreamPacketizer livePacketizerLocal = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
										livePacketizerLocal.setRepeaterEdge(true);

										livePacketizerReg = (LiveStreamPacketizerSanJose)livePacketizerLocal;
									}
								}
								
								break;
								
							default:
								// Unknown types are only logged, and the message is still treated
								// as consumed.
								WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence("", 79 + 61)+repeaterType+""+getContextStr()+""+packetizerId+"");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// repeaterType is still -1 in this log when the failure happened before the holder was
			// read.
			WMSLoggerFactory.getLogger(selfClass).error(Base64.subSequence("", 41 * 23)+repeaterType+""+getContextStr()+""+packetizerId+Base64.subSequence("", 6 + 72)+e.toString());
		}

		
		// reset buffer after each full packet
		if (super.videoLevel >= videoLen)
		{
			super.videoLevel = 0;
			repeaterBuffer = null;
		}
	}
	
}
