/*
 * Reassembles MP3 audio frames from RTP packets that carry a 4-byte audio payload header, and
 * writes each complete frame as an audio packet. handleRTPPacket reads the second 16-bit field of
 * that header. A zero value starts a frame, and the frame's expected size comes from decoding its
 * MP3 header. A nonzero value appends to the open frame only while sync is held and the sequence
 * number is contiguous. The fields packet, frameSize, needSync and lastSequenceNumber carry a
 * frame across calls, and startup registers this object as the RTCP timecode provider.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	private long timecode = -1;

	private RolloverLong timestamp = new RolloverLong(32);
	private RTPPacket packet = null;
	
	private long lastSequenceNumber=-1L;
	/**
	 * Cleared by a frame-start packet and set again by a sequence gap; while it is set,
	 * continuation packets are ignored until the next frame start.
	 */
	private boolean needSync = true;
	/**
	 * Byte count the open frame must reach before it is written, or -1 when no frame size is
	 * known.
	 */
	private int frameSize = -1;

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(94 + 111, ""));
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String encodingType = track.getSampleType();
			if (encodingType != null && encodingType.toLowerCase().startsWith(Base64.subSequence("", 104 + 86)))
			{
				if (track.getRTPMapType() == 14)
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
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(51 * 17, "")+track.getTrackId()+""+len+FileChunk.concat(124 + 12, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
        }
        
        if (!checkRTCPSSRC(addr,track,data,offset,len))
        	return;
        
		rtcpHandler.handleRTCPPacket(addr, track, data, offset, len);
	}
	
	/**
	 * Creates the output packet lazily and stamps it with the timecode passed on the first call;
	 * later calls return that same packet until the field is cleared.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if(packet == null)
		{
			packet = new RTPPacket();
			packet.setType(IVHost.CONTENTTYPE_AUDIO);
			packet.setCodec(2);
			packet.setFrameType(15);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int len)
	{
        if(debugLog)
        {
        	int dumpLen = Math.min(len, 16);
        	WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 52 - 62)+track.getTrackId()+""+len+Base64.subSequence("", 22 + 16)+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
        }
		
		// Every packet reaches the receiver report handler, including packets that the SSRC check
		// below then rejects.
		receiverReportHandler.handleRTPPacket(addr, track, data, offset, len);
		
		if (!checkRTPSSRC(addr,track,data,offset,len))
			return;
		
		int lenWithoutPadding = this.removeRTPPadding(data, offset, len);
		rtpSequence.handleRTPPacket(track, data, offset, lenWithoutPadding);

		long timecode = BufferUtils.byteArrayToLong(data, offset+4, 4);	// timestamp		
		timestamp.set(timecode);
		
		int clockRate = track.getTimescale();
		
		setAudioCodecId(track, 2);

		try
		{
			int p1=skipRTPExtensions(data, offset, lenWithoutPadding, 12);
			
			// common header: 4 bytes
			int p=0;
			p+=2; // rtp.mbz
			int mbz = BufferUtils.byteArrayToInt(data, offset+p1+p, 2);
			p+=2;
			
			RTPPacket outPacket = null;
			
    		// A nonzero field marks a continuation of a frame that began in an earlier packet.
    		if (mbz > 0)
    		{
    			if (needSync == false)
    			{
    				// A gap means bytes of the open frame are missing, so this packet is dropped
    				// and sync stays lost until the next frame start.
    				if (rtpSequence.longValue() != lastSequenceNumber+1)
    					needSync = true;
    				else
    				{
	    				outPacket = getOrCreatePacket(timestamp.get());
	    				outPacket.addFragment(new PacketFragment(data, offset+p1+p, lenWithoutPadding-(p1+p)));
    				}
    			}
    		}
    		else
    		{
    			// A frame start discards any partly collected frame before the new header is
    			// decoded.
    			needSync = false;

    			frameSize = -1;
    			packet = null;
    			
    			// get MP3 bytes
    			byte[] mp3bytes = new byte[4];
    			System.arraycopy(data, offset+p1+p, mp3bytes, 0, mp3bytes.length);

    		    MP3HeaderData mp3HeaderData = new MP3HeaderData();
    		    // A zero result means the first four payload bytes did not sync as an MP3 header;
    		    // no fragment is added and frameSize stays -1.
    		    int mp3SyncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3bytes, mp3HeaderData);
    		    if (mp3SyncHeader != 0)
    		    {
    		    	MP3BufferedDecoder.decodeHeader(mp3SyncHeader, 0, mp3HeaderData);
    		    	frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
    		    	// Example: a header that decodes to 417 bytes gives frameSize 421.
    		    	frameSize +=4;
    		    	
    			    outPacket = getOrCreatePacket(timestamp.get());
    			    outPacket.addFragment(new PacketFragment(data, offset+p1+p, lenWithoutPadding-(p1+p)));
    		    }
    		}

    		// With frameSize 421, a first packet holding 300 payload bytes waits here; a
    		// contiguous next packet adding 121 bytes brings the size to 421, and the frame is
    		// written.
    		if (outPacket != null && frameSize != -1)
    		{
    			// Until time sync is ready, each collected frame is thrown away and a missing-RTCP
    			// warning check runs.
    			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track,packet.getTimecode());
    			if (!isTimeSyncReady)
    			{
					packet = null;
					frameSize = -1;
					if(!isTimeSyncReady)
						checkRTCPMissingWarning();
    			}
    			else if (outPacket.getSize() >= frameSize)
				{
					// The written timecode comes from the packet that completed the frame, not
					// from the packet that started it.
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), clockRate); 
					
					if (debugLog)
						outPacket.setDebugLog(true);
					
		    		outPacket.write(track, adjTimecode);

		    		packet = null;
					frameSize = -1;
				}
			}
    		
    		// Updated for every packet that gets this far, dropped or not, so the next gap check
    		// compares against this one; an exception skips the update.
    		lastSequenceNumber = rtpSequence.longValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(63 - 58, "")+e.toString());
		}

	}
	
	public void startup(RTPTrack track)
	{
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
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track,timecode))
        {
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale()); 
        }

		return -1;
	}
}
