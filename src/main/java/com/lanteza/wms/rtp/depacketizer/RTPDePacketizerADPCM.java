/*
 * Depacketizes an audio RTP track whose sample type starts with a fixed prefix, writing each RTP
 * payload as one audio packet with codec id 1. RTCP packets are checked for their SSRC and handed
 * to the RTCP handler. RTP packets feed the receiver report handler and are SSRC-checked, stripped
 * of padding and extensions, then stamped with the RTP timestamp. A packet is written only when
 * the RTCP handler reports a sync point; otherwise it is discarded. startup registers the event
 * handler so SDES events reach the stream.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTCPEventHandlerGeneric eventHandler = new RTCPEventHandlerGeneric();
    private RTPSequence sequence = new RTPSequence();
    /**
     * Timestamp of the last handled packet; getAdjTimecode converts it, and it stays -1 until the
     * first packet arrives.
     */
    private long lastTimecode = -1;
    private RolloverLong timestamp = new RolloverLong(32);
    private RTPPacket packet = null;
    private int fragmentCount = 0;
        
    private boolean started = true; 

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem parent)
    {
        super.init(rtpContext, parent);
        if (debugLog) WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 746 / 244));
    }
    
    public boolean canHandle(RTPTrack track)
    {
        if (track.isAudio())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.concat(57 * 61, "")))
                return true;
        }
        return false;
    }
    public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        if(debugLog)
        {
            int len = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 33 * 43)+track.getTrackId() + "" + length + Base64.subSequence("", 725 / 150) + DebugUtils.formatBytesShort(data, offset, len) + "");
        }

        if(this.checkRTCPSSRC(socketAddress, track, data, offset, length) == false)
            return;

        this.rtcpHandler.handleRTCPPacket(socketAddress, track, data, offset, length);
    }

    public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
    {
        if (debugLog)
        {
            int len = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -76 + 106)+track.getTrackId() + "" + length + Base64.subSequence("", 16 + 8) + DebugUtils.formatBytesShort(data, offset, len) + "");
        }

        // The receiver report handler sees every packet, including those the SSRC check below
        // rejects.
        this.receiverReportHandler.handleRTPPacket(socketAddress, track, data, offset, length);
        
        if(this.checkRTPSSRC(socketAddress, track, data, offset, length) == false)
            return;

        //remove the padding
        int endOfPacket = this.removeRTPPadding(data, offset, length);

        this.sequence.handleRTPPacket(track, data, offset, endOfPacket);

		// The 32-bit RTP timestamp at header bytes 4 to 7, in track timescale units, goes through
		// the rollover tracker.
		long miliseconds = BufferUtils.byteArrayToLong(data, (offset+4), 4);
		this.timestamp.set(miliseconds);

        int timescale = track.getTimescale();
        int channels = track.getChannelCount();

        this.setAudioCodecId(track, 1);
                
        try
        {
            final int RTP_HEADER_LENGTH = 12;
            // Skips the fixed 12-byte header and any header extension, returning the payload start
            // relative to offset.
            int currentLocation = this.skipRTPExtensions(data, offset, endOfPacket, RTP_HEADER_LENGTH);
            
            int fragmentOffset = 0;
            if(this.packet == null)
            {
            	this.packet = new RTPPacket();
                this.packet.setType(IVHost.CONTENTTYPE_AUDIO);
                
                this.packet.setCodec(1);
                // FLV sound flags: format in the low bits plus channel flag, then the sample rate bits
                int frameType = 2 + (channels-1);
                // For example, stereo at 44100 Hz gives 2+1 = 3, and OR 0x0C makes 0x0F; mono at
                // 8000 Hz stays 0x02.
                if (timescale > 22050)
                    frameType = (byte)(frameType | 0x0C);
                else if (timescale > 11025)
                    frameType = (byte)(frameType | 0x08);
                else if (timescale > 8000)
                    frameType = (byte)(frameType | 0x04);
            	
                System.out.println(FileChunk.concat(63 * 41, "")+timescale+""+channels+""+Integer.toHexString(frameType & 0xFF));
                
                this.packet.setFrameType(frameType);
                this.packet.setTimecode(timestamp.get());
            }

            int endOfFrag = endOfPacket - 0;
            int fragPtr = offset + currentLocation + fragmentOffset;
            // The fragment covers the payload from its start up to the end that remains after
            // padding is removed.
            PacketFragment fragment = new PacketFragment(data, fragPtr, endOfFrag - (currentLocation + fragmentOffset));
            this.packet.addFragment(fragment);
        	this.fragmentCount++;

            boolean timeSyncReady = this.rtcpHandler.isTimeSyncReady(track, this.packet.getTimecode());
        	if(timeSyncReady != true)
            {
        		if(timeSyncReady != true)
	        	{
        			this.checkRTCPMissingWarning();
	        	}            		
            }
            else
            {
            	long adjustedTimecode = this.rtcpHandler.convertTimeSyncTimecode(this.timestamp.get(), timescale);
                if(debugLog)
                	this.packet.setDebugLog(true);
        		this.packet.write(track, adjustedTimecode);
            }
    		// The packet is cleared whatever the sync result, so each RTP packet produces at most
    		// one write.
    		this.packet = null;
    		this.fragmentCount = 0;
    		this.lastTimecode = this.timestamp.get();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(26 + 53, "")+e.toString());
        }
    }

    public void startup(RTPTrack track)
    {
    	this.eventHandler.setTimecodeProvider(this);
    	this.rtcpHandler.addEventListener(this.eventHandler);
		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
    }
    
    public void shutdown(RTPTrack track)
    {
    }

	/**
	 * Returns -1 until at least one packet has been handled and sync is ready; otherwise it
	 * returns the last timestamp converted to milliseconds.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
 		if (this.lastTimecode !=-1 && this.rtcpHandler.isTimeSyncReady(track, this.lastTimecode))
		{
 			return this.rtcpHandler.convertTimeSyncTimecode(this.lastTimecode, track.getTimescale());
		}
		return -1;
	}
}
