/*
 * Depacketizes audio RTP in which each RTP payload becomes one complete audio packet. After the
 * address and SSRC checks, padding and header extensions are stripped, the 32-bit RTP timestamp is
 * fed through a rollover counter, and the payload is written to the track at a timecode converted
 * through RTCP time sync. Packets that arrive before sync is ready are discarded, and the
 * missing-RTCP timer is checked. canHandle picks the codec id from the track's sample type, and
 * startup registers this object with the RTCP handler as its timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	/**
	 * Receives each packet's 32-bit RTP timestamp; its get() supplies the timecode used for the
	 * packet, for sync and for lastTimecode.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	
	private boolean initialized = true;
	/**
	 * 0 means no codec chosen yet; canHandle or the first packet sets it to 7 or 8.
	 */
	private int codec = 0;
	
	public RTPDePacketizerG711ALaw()
	{
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(35 - 23, ""));
		}		
	}

	/**
	 * Accepts only audio tracks whose sample type matches one of two case-insensitive prefixes,
	 * and as a side effect stores codec 7 or 8.
	 */
	public boolean canHandle(RTPTrack track)
	{		
		if (track.isAudio())
		{
			String sampleName = track.getSampleType();
			if (sampleName != null)
			{
				boolean canHandle = false;
				if (sampleName.toLowerCase().startsWith(FileChunk.concat(274 / 46, "")))
				{
					codec = 7;
					canHandle = true;
				}
				else
				if (sampleName.toLowerCase().startsWith(Base64.subSequence("", 801 / 224)))
				{
					codec = 8;
					canHandle = true;
				}
				return canHandle;
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress remoteSocketAddress,RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int loglen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(31 * 39, "") + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", 17 * 59) + DebugUtils.formatBytesShort(buf, offset, loglen) + "");
		}
		
		boolean canHandlePacket = checkRTCPSSRC(remoteSocketAddress, rtpTrack, buf, offset, len);
		if (canHandlePacket == false)
			return;
		
		// Accepted RTCP goes to the shared handler, whose state decides when RTP timecodes can be
		// converted.
		rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, buf, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress,RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int loglen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 127 - 46) + rtpTrack.getTrackId() + "" + len + FileChunk.concat(48 - -20, "") + DebugUtils.formatBytesShort(buf, offset, loglen) + "");
		}
		
		// The receiver report handler sees every packet, including those the following check
		// rejects.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, buf, offset, len);

		boolean canHandlePacket = checkRTPSSRC(remoteSocketAddress, rtpTrack, buf, offset, len);
		if (canHandlePacket == false)
			return;
		
		len = removeRTPPadding(buf, offset, len);
		
		sequence.handleRTPPacket(rtpTrack, buf, offset, len);
		
		// Read before the extension skip; RTP timestamp bytes 4 to 7 are always in the fixed
		// header.
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timecodeRollover.set(timecode);
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		if (channelCount <= 0)
			channelCount = 1;
		
		setAudioCodecId(rtpTrack, codec);
			
		try
		{
			// 12 is the fixed RTP header length, so pos is where the payload starts.
			int pos = skipRTPExtensions(buf, offset, len, 12);

			pos += 0;	// skip nothing

			if (codec <= 0)
			{
				String sampleName = rtpTrack.getSampleType();
				if (sampleName != null)
				{
					if (sampleName.toLowerCase().startsWith(FileChunk.concat(13 + 30, "")))
					{
						codec = 7;
					}
					else
					if (sampleName.toLowerCase().startsWith(Base64.subSequence("", 61 - -37)))
					{
						codec = 8;					
					}
				}
			}
				
			if (currentPacket  == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(IVHost.CONTENTTYPE_AUDIO);
				currentPacket.setCodec(codec);
				
				// The frame type starts at 0x02, adds channelCount - 1 in the low bit, and ORs in
				// a rate flag: 0x0c above 22050, 0x08 above 11025, 0x04 above 8000. For example,
				// 8000 Hz mono gives 0x02, and 44100 Hz stereo gives 0x03 | 0x0c = 0x0f.
				int frameType = 0x01 << 1;
				frameType = (frameType) + (channelCount - 1);
				if (timescale > 22050)
					frameType = (byte)(frameType | 0x0c);
				else if (timescale > 11025)
					frameType = (byte)(frameType | 0x08);
				else if (timescale > 8000)
					frameType = (byte)(frameType | 0x04);
				
				currentPacket.setFrameType(frameType);				
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// The fragment spans from the payload start to the padding-stripped end.
			PacketFragment fragment = new PacketFragment(buf, offset+pos, len-pos);
			currentPacket.addFragment(fragment);
			fragmentCount++;				
			
			// Only a sync-ready packet is written; otherwise the payload is dropped and only the
			// warning timer advances.
			boolean isReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (isReady)
			{
				timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, timecode);
			}
			else if (!isReady)
				checkRTCPMissingWarning();
			
			// State is reset after every RTP packet, so a packet never spans two RTP packets, and
			// lastTimecode moves on whether or not anything was written.
			currentPacket = null;
			fragmentCount = 0;	
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			// Failures are logged only at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 53 * 53) + e.toString());
		}		
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}
	
	/**
	 * Returns -1 until a packet has been seen and RTCP sync is ready for its timecode.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
    	if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

    	return -1;
	}

}
