/*
 * Rebuilds MPEG-4 video frames from RTP packets by grouping payloads that share an RTP timestamp,
 * and writes each completed frame as a video packet. When the timestamp changes, handleRTPPacket
 * closes the open packet and drops the first closed frame. For later frames it takes codec config
 * from the track or else from the frame, writes that config once, and writes the frame after
 * MPEG4Utils.formatPacket parses it. Each payload after the RTP header and extensions is appended
 * whole once RTCP time sync is ready. The latest timestamp is kept so that getAdjTimecode can
 * serve as the timecode provider registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
    private RTPPacket packet = null;
    private boolean waitForFirstEnd = false;

	/**
	 * Latest value read from timestamp; it stays -1 until the first packet passes the SSRC check.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame closed at that change is dropped without
	 * being written.
	 */
	private boolean first = true;
	
	private byte[] codecConfig = null;
	/**
	 * Starts true and is cleared once the config has been written, so the config goes out only
	 * once.
	 */
	private boolean configSent = true;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(23 * 11, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String encodingType = track.getSampleType();
			if (encodingType != null && encodingType.toLowerCase().startsWith(Base64.subSequence("", 45 * 51)))
			{
				return true;
			}
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
        if(debugLog)
        {
        	int dumpLen = Math.min(len, 16);
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 124 + 85)+track.getTrackId()+""+len+FileChunk.concat(54 + 2, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
        }
        
        if (!checkRTCPSSRC(addr,track,data,offset,len))
        	return;
        
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}
	
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_VIDEO);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
        if(debugLog)
        {
        	int dumpLen = Math.min(len, 16);
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -66 - 54)+track.getTrackId()+""+len+Base64.subSequence("", -53 - -64)+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
        }
		
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);
		
		if (!checkRTPSSRC(addr,track,data,offset,len))
			return;
		
		int lenWithoutPadding = this.removeRTPPadding(data, offset, len);
		rtpSequence.handleRTPPacket(track, data, offset, lenWithoutPadding);

		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);	// timestamp		
		timestamp.set(timecode);
		
		int clockRate = track.getTimescale();
		
		setVideoCodecId(track, 10);

		long adjTimecode = -1;
		
		long packetTimecode = timestamp.get();
		// Stored before any frame handling, so getAdjTimecode reflects the newest packet even when
		// its payload is later dropped.
		this.timecode = packetTimecode;
		
		// Example: with timestamps 3000, 3000 and 6000, the packet stamped 6000 closes the frame
		// built from the first two.
		if (packet != null && packet.getTimecode() != packetTimecode)
		{
			// output previous completed packet
			
			if (!first)
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate); 
				
				if (codecConfig == null)
				{
					if (this.codecConfig == null)
					{
						// Config bytes already on the track take precedence; the frame is scanned
						// only when the track has none.
						codecConfig = track.getConfigBytes();
					}
					
					if (codecConfig == null)
					{
						codecConfig = MPEG4Utils.extractCodecBytes(packet);
					}
							
					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo cfgInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (cfgInfo != null)
						{
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 41 * 47)+cfgInfo.toString()); 								
						}
					}
				}
				
				// The config is stored on the track, the stream's sent-metadata flag is reset, and
				// a config packet is written at the frame's timecode ahead of the frame.
				if (this.codecConfig != null && configSent)
				{
					track.setCodecConfig(this.codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, this.codecConfig);
					configSent = false;										
				}			
				
				boolean isFrameParsed = MPEG4Utils.formatPacket(packet, codecConfig);
				
				// A frame is discarded unwritten when config is still unknown or formatPacket
				// reports that it did not parse.
				if (this.codecConfig != null && isFrameParsed)
				{
	    			packet.write(track, adjTimecode);
				}
			}
			
			first = false;
			packet = null;
		}
		
		if (packet == null)
			packet = getOrCreatePacket(packetTimecode);
		
		try
		{
			// No payload header is parsed here; p stays 0, so the fragment starts right after the
			// RTP header and any extensions.
			int p1=skipRTPExtensions(data, offset, lenWithoutPadding, 12);
			int p=0;
			
			if (packet != null)
			{
				// Payloads that arrive before time sync is ready are dropped with a warning check,
				// while the packet stays open for its timestamp.
				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track,packet.getTimecode());
				if(!isTimeSyncReady)
				{
					if(!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					int fragLen = lenWithoutPadding-(p1+p);
					if (fragLen > 0)
						packet.addFragment(new PacketFragment(data, offset+p1+p, fragLen));
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(36 + 59, "")+e.toString());
		}
	}
	
	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpListener);
		
		setupAppInstanceRTCPEventHandler(this,rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until the first packet, or while time sync is not ready; otherwise it returns
		// the newest timestamp converted through RTCP time sync.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track,timecode))
        {
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale()); 
        }

		return -1;
	}

}
