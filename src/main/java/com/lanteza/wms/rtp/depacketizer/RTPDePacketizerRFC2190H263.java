/*
 * Builds video frames from RTP packets of a matching track by grouping payloads by RTP timestamp.
 * When a packet brings a new timestamp, the pending frame's timecode is converted through RTCP
 * time sync and the frame is written to the track, except for the first frame, which is dropped.
 * For each packet, the 2-byte payload header (one byte more when the picture-start bit is set) and
 * any picture header are skipped, and the rest is appended as a fragment. This happens only once
 * RTCP sync is ready for the frame's timecode; before that, packets add nothing and a missing-RTCP
 * warning check runs. startup registers the RTCP listener, and getAdjTimecode reports the
 * converted timecode of the last written frame.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket pendingPacket = null;
		
	private byte[] payloadBuffer = null;
	private BitWriter bitWriter = null;
	
	private long lastSequence = -1;
	private int mbCounter = 0;
	private int gobNumber = 0;
	private H263Frame h263Frame = null;
	
	private byte[] frameBuffer = null;
	private byte[] tempBuffer = null;
	
	private Object frameLock = new Object();
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	
	private boolean waitForFirstEnd = false;
	private int fragmentCount = 0;
	
	private boolean hasPictureHeader = false;
	private int temporalReference = 0;
	private byte[] pictureBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean rtcpWarningShown = false;
	private long lastReportTimecode = -1;
	private RTPPacket outputPacket = null;
	private boolean firstPacket = true;
	
	private byte[] zeroPayloadHeader = null;
	
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(rtpContext, depacketizerItem);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(114 - 56, ""));
    	// Inserted as a two-byte fragment ahead of payload when the cant-find-start bit is set.
    	zeroPayloadHeader = new byte[2];
    }
	
	public boolean canHandle(RTPTrack rtpTrack) 
	{
		boolean canHandle = false;
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.concat(839 / 254, "")))
				canHandle = true;
		}
		return canHandle;
	}
	
	public void handleRTCPPacket (SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 23 - -23)+rtpTrack.getTrackId() + "" + len+ Base64.subSequence("", 3 * 59) + DebugUtils.formatBytesShort(buffer,offset,maxLen)+ "");
		}
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, len);
	}
	
    /**
     * Every frame gets codec 9 and frame type 2; when a frame is already pending, the timecode
     * argument is ignored.
     */
    private final RTPPacket getOrCreatePacket(long timecode)
    {
    	if (pendingPacket == null)
    	{
    		pendingPacket = new RTPPacket();
    		pendingPacket.setType(IVHost.CONTENTTYPE_VIDEO);
    		pendingPacket.setCodec(9);
    		pendingPacket.setFrameType(2);
    		pendingPacket.setTimecode(timecode);
    	}
		return pendingPacket;
    }
	
	public void handleRTPPacket (SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(949 / 155, "") +rtpTrack.getTrackId() + "" + len+ Base64.subSequence("", 591 / 133) + DebugUtils.formatBytesShort(buffer,offset,maxLen)+ "");
		}
		
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, len);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		int tempOffset = offset;
		len = removeRTPPadding(buffer, offset, len);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(timestamp);
		
		int timescale = rtpTrack.getTimescale();
		
		setVideoCodecId(rtpTrack, 9);
		
		long newTimecode = this.timestamp.get();
        // A timestamp change is the only frame boundary; the marker bit is never read.
        if (pendingPacket != null && pendingPacket.getTimecode() != newTimecode)
        {
        	// The first completed frame is dropped rather than written.
        	if (!firstPacket)
        	{
	        	long theTimecode = pendingPacket.getTimecode();
	        	firstTimecode = theTimecode;
	        	// The written timecode is the sync-converted value, and firstTimecode keeps the
	        	// raw one for getAdjTimecode.
	        	theTimecode = rtcpHandler.convertTimeSyncTimecode(theTimecode, timescale);
	        	pendingPacket.write(rtpTrack, theTimecode);
        	}
        	firstPacket = false;
        	pendingPacket = null;
        }
        
        if (pendingPacket == null)
        {
        	pendingPacket = getOrCreatePacket(newTimecode);
        }
        
		try
		{
			int len2 = len;
			
			offset += skipRTPExtensions(buffer, offset, len2, 12);

			int tempOffset2 = offset;
		
			boolean picture_start = 	((buffer[0+tempOffset2] >> 1) & 1) == 1;
			boolean cant_find_start = 	((buffer[0+tempOffset2] >> 2) & 1) == 1;
			// A 6-bit picture-header length: bit 0 of byte 0 is the high bit and the top 5 bits of
			// byte 1 the rest, e.g. bytes 0x01,0x50 give 32+10 = 42.
			int picHeaderSize = 	(((buffer[0+tempOffset2] & 1) << 5) + ((buffer[1+tempOffset2] >> 3) & 31));
			int dropped_frames = 	(buffer[1+tempOffset2]) & 7;
			tempOffset2+=2;
			// A picture start carries one extra header byte.
			if (picture_start)
				tempOffset2++;
							
			if (pendingPacket != null)
			{
				// Check timecode info
				boolean syncReady = rtcpHandler.isTimeSyncReady(rtpTrack, pendingPacket.getTimecode());
				// Without sync, this packet's payload is discarded while the frame stays pending.
				if (!syncReady)
				{
					if (!syncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					// The picture header is skipped only on this path, right before the data is
					// taken.
					if (picHeaderSize > 0)
						tempOffset2+=picHeaderSize;
	
					if (cant_find_start)
					{
						pendingPacket.addFragment(new PacketFragment(zeroPayloadHeader));
					}
					
					// A zero size still adds an empty fragment; a negative size is skipped.
					int fragSize = len2-(tempOffset2-tempOffset);
					if (fragSize >= 0)
					{
						PacketFragment fragment = new PacketFragment(buffer, tempOffset2, len2-(tempOffset2-tempOffset));
						pendingPacket.addFragment(fragment);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and the pending frame is kept.
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(-29 + 91, "") + e.toString());
		}		
		
	}
	
    public void startup(RTPTrack rtpTrack)
    {
    	// Registers this object as timecode provider so RTCP events can query getAdjTimecode.
    	waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
    	rtcpEventHandler.setTimecodeProvider(this);
    	rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }
    
    public void shutdown(RTPTrack rtpTrack)
    {
    }
    
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
    	// Returns -1 until a frame has been written and sync covers its timecode.
    	if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
   	    	return rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
    	return -1;
    }    

}
