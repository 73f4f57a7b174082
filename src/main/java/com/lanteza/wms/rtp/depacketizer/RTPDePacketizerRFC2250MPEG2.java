/*
 * Rebuilds MPEG-2 video frames from RTP packets and writes them as video packets, grouping
 * payloads by RTP timestamp. When a packet arrives whose timestamp differs from the open packet's,
 * the open packet is closed. The closed frame is searched for codec config, passed through
 * MPEG2Utils.formatPacket and written. The first closed frame is always dropped, and no frame is
 * written until codec config exists. Each payload is appended after its 4-byte video header and
 * optional extension fields are skipped, but only once RTCP time sync is ready; startup registers
 * this object as the RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
    private RTPPacket packet = null;
    private boolean waitForFirstEnd = false;

	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * True until the first timestamp change; the frame closed at that change is dropped without
	 * being written.
	 */
	private boolean first = true;
	
	/**
	 * Set from the first closed frame that yields config bytes; after that, no further frames are
	 * searched.
	 */
	private byte[] codecConfig = null;
	/**
	 * Starts true and is cleared once the config has been written, so the config goes out only
	 * once.
	 */
	private boolean configSent = true;

	private String debugFilePath = Base64.subSequence("", 31 * 63);
	/**
	 * When true, init deletes the file at debugFilePath, and the fragments of each written frame
	 * are appended to it.
	 */
	private boolean debugDump = false;
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext,item);
        if(debugLog)
        	WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(64 + 23, ""));
        
        if (debugDump)
        {
			try
			{
				File f = new File(debugFilePath);
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
			}
        }
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String encodingType = track.getSampleType();
			if (encodingType != null && encodingType.toLowerCase().startsWith(Base64.subSequence("", 1256 / 195)))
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
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 49 * 57)+track.getTrackId()+""+len+FileChunk.concat(47 * 5, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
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
			packet.setCodec(11);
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
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 51 * 25)+track.getTrackId()+""+len+FileChunk.concat(59 + 66, "")+DebugUtils.formatBytesShort(data, offset, dumpLen)+"");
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
		
		setVideoCodecId(track, 11);

		long adjTimecode = -1;
		
		long packetTimecode = timestamp.get();
		
		// Example: with packets stamped 9000, 9000 and 12000, the third packet closes the frame
		// built from the first two, and then starts a new packet itself.
		if (packet != null && packet.getTimecode() != packetTimecode)
		{
			// output previous completed packet
			
			if (!first)
			{
				// Converted from the closed frame's own timecode, not from the current packet's
				// timestamp.
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), clockRate); 
				
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(packet);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo cfgInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (cfgInfo != null)
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.concat(94 + 92, "")+cfgInfo.toString()); 								
						}
					}
				}
				
				if (this.codecConfig != null && configSent)
				{
					// The config is stored on the track, the stream's sent-metadata flag is reset,
					// and a config packet is written at the frame's timecode ahead of the frame.
					track.setCodecConfig(this.codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, this.codecConfig);
					configSent = false;										
				}			
				
				// formatPacket runs even when there is no config; the frame is written only if
				// config is known and the frame parsed.
				boolean isFrameParsed = MPEG2Utils.formatPacket(packet, codecConfig);
				
				if (this.codecConfig != null && isFrameParsed)
				{
	    			packet.write(track, adjTimecode);
					
					if (debugDump)
					{
						try
						{
							File f = new File(debugFilePath);
							RandomAccessFile raf = new RandomAccessFile(f,FileChunk.concat(27 - 11, ""));
							// Seeks to the end of the file so that each frame is appended after
							// the earlier ones.
							raf.seek(raf.length());
							for(IPacketFragment fragment : packet.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							raf.close();
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			
			// Reached whether or not the frame was written, so the closed packet is always
			// released.
			first = false;
			packet = null;
		}
		
		if (packet == null)
			packet = getOrCreatePacket(packetTimecode);
		
		try
		{
			int p1=skipRTPExtensions(data, offset, lenWithoutPadding, 12);
			
			// MPEG video header byte 0: 1 byte
			
			int p=0;
			// Bit 2 of header byte 0 says whether 4 extra bytes follow the 4-byte video header.
			int mpegExtensionByte1 = data[offset+p1+p];
			
			boolean MPEG_T = (((mpegExtensionByte1 >> 2) & 0x01) == 1);
			
			// header byte 1 is not used
			p++;
			p++;
			// Each early return leaves the open packet unchanged: this payload is not added and
			// its frame type is not set.
			if (p1+p >= lenWithoutPadding)
				return;	// bad packet, header byte 2 missing.
			
			// MPEG video header byte 2: 1 byte
			
			boolean MPEG_N = (((data[offset+p1+p] >> 7) & 0x01) == 1);
			boolean MPEG_S = (((data[offset+p1+p] >> 6) & 0x01) == 1);
			boolean MPEG_B = (((data[offset+p1+p] >> 5) & 0x01) == 1);
			boolean MPEG_E = (((data[offset+p1+p] >> 4) & 0x01) == 1);
			boolean MPEG_P = (((data[offset+p1+p] >> 3) & 0x01) == 1);
			int MPEG_Z =  (data[offset+p1+p] & 0x7);
			
			p++;
			if (p1+p >= lenWithoutPadding)
				return;	// bad packet, header byte 3 missing.
			
			// MPEG video header byte 3: 1 byte
			
			int FFC = (data[offset+p1+p] >> 7) & 0x01;
			int FEC = (data[offset+p1+p] >> 4) & 0x7;
			int BFC = (data[offset+p1+p] >> 3) & 0x01;
			int BEC = data[offset+p1+p] & 0x7;
			
			p++;
			if (p1+p >= lenWithoutPadding)
				return;	// bad packet, no payload.

			// In the extra 4 bytes, bit 6 of the first byte flags a length byte to skip by, and
			// bit 6 of the last byte flags another 4-byte field.
			if (MPEG_T)
			{
				// 4 byte field
				
				boolean PES = ((data[offset+p1+p+0] >> 6) & 0x01) == 1;
				boolean EXT = ((data[offset+p1+p+3] >> 6) & 0x01) == 1;
				
				p+=4;
				if (p1+p >= lenWithoutPadding)
					return;
				
				if (EXT)
				{
					// 4 byte field
					p+=4;
					if (p1+p >= lenWithoutPadding)
						return;
				}

				if (PES)
				{
					// skip (length * 4) bytes
					p+=((((int)data[offset+p1+p]) & 0xFF) << 2);
					
					if (p1+p >= lenWithoutPadding)
						return;
				}
			}

			if (packet != null)
			{
				// Picture type 1 gives frame type 1, types 3 and 4 give 3, and every other value
				// gives 2; it is set on each payload, so the last payload of a frame decides.
				int frameType = 2;
				if (MPEG_Z == 1)
					frameType = 1;
				else if (MPEG_Z == 3 || MPEG_Z == 4)	// picture types 3 and 4 are disposable
					frameType = 3;
					
				packet.setFrameType(frameType);
				
				// Payloads that arrive before time sync is ready are dropped with a warning check,
				// but the packet stays open and can later close with no fragments.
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
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 59 + 48)+e.toString());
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
		// Returns -1 while the timecode field is -1 or time sync is not ready; otherwise it
		// returns the field converted through RTCP time sync.
		if (timecode != -1 && rtcpHandler.isTimeSyncReady(track,timecode))
        {
			return rtcpHandler.convertTimeSyncTimecode(timecode, track.getTimescale()); 
        }

		return -1;
	}

}
