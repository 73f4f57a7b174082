/*
 * Reassembles video frames from the RTP packets of a matching track, where each payload starts
 * with a 4-byte header of flag bits that can be followed by a config block and a sub-picture
 * block. handleRTPPacket feeds each 32-bit RTP timestamp into a rollover counter and reads the
 * header flags. It gathers config fragments across consecutive sequence numbers and hands the
 * result to parsePayloadDescription, which stores codec config on the track through
 * setCodecConfig. Frame data collects in pendingPacket until a marker packet, and sequence gaps
 * flush the pending frame and may put the stream back into waiting for a marker. startup registers
 * the RTCP listener, and getAdjTimecode converts the last accepted timestamp through RTCP time
 * sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Its longValue is compared with firstSequence to detect gaps and to check that config
	 * fragments are contiguous.
	 */
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame under assembly, or null when none; it is cleared on every packet while waitForFirstEnd
	 * is true.
	 */
	private RTPPacket pendingPacket = null;
		
	/**
	 * Accumulated config fragments; lastFragmentSequence holds the sequence of the last appended
	 * fragment and is -1 when nothing is being gathered.
	 */
	private byte[] codecConfigBuffer = null;
	private long lastFragmentSequence = -1;
	private Object configLock = new Object();
	/**
	 * Despite the names, these hold the timestamp and sequence of the last accepted packet, and
	 * stay -1 until the first marker is seen.
	 */
	private long firstTimecode = -1;
	private long firstSequence = -1;
	
	/**
	 * While true, every packet is discarded until one carries the marker bit; startup overwrites
	 * this from the track.
	 */
	private boolean waitForFirstEnd = true;
	private int pendingFrameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	
	private RolloverLong timestamp = new RolloverLong(32);	
	
	/**
	 * Latch: once set, header config blocks are no longer assembled.
	 */
	private boolean codecConfigReceived = false;
	
    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
    	super.init(rtpContext, depacketizerItem);
    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(3 * 11, ""));
    }

	public boolean canHandle(RTPTrack rtpTrack) 
	{
		boolean canHandle = false;
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			// Matches only video tracks whose lower-cased sample type starts with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("", 1 - -26)))
				canHandle = true;
		}
		return canHandle;
	}

	public void handleRTCPPacket (SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(63 - 34, "")+rtpTrack.getTrackId() + "" + len+ FileChunk.concat(376 / 78, "") + DebugUtils.formatBytesShort(buffer,offset,maxLen)+ "");
		}
		
		// Packets failing the SSRC check are dropped before reaching the shared RTCP handler.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, len);
	}
	
	public void setCodecConfig(RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		synchronized(configLock)
		{
			// The track gets its own copy of the range, so the caller's buffer can be reused
			// afterwards.
			byte[] codecConfigBuffer = new byte[len];
			System.arraycopy(buffer, offset, codecConfigBuffer, 0, len);
			rtpTrack.setCodecConfig(codecConfigBuffer);
			codecConfigReceived = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// Falls back to the track's own flag until config has arrived; after that the latch
		// short-circuits.
		if (!codecConfigReceived)
			codecConfigReceived = rtpTrack.isCodecConfig();
		
		return codecConfigReceived;
	}
	
	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}
	
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String ntpTime = "";
		Date date = new Date();
		FastDateFormat formatter = FastDateFormat.getInstance(Base64.subSequence("", 22 + 63), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		// Prefix for debug lines: stream name (or fixed text when the track is null) plus current
		// wall-clock time in the default zone and locale.
		return (rtpTrack == null ? FileChunk.concat(591 / 103, "") :rtpTrack.getStream().getStreamName())+Base64.subSequence("", 1 - -51)+formatter.format(date)+Base64.subSequence("", 37 * 5);
	}
	
	 public void parsePayloadDescription(RTPTrack rtpTrack, byte[] buffer)
	 {
		 String tmp = "";
		 // The buffer must begin with a fixed 4-byte tag; anything shorter or different is
		 // ignored.
		 if (buffer.length >= 4)
			tmp = BufferUtils.byteArrayToString(buffer, 0, 4);
		 
		 if (!tmp.equals(Base64.subSequence("", 1252 / 227)))
			 return;
		 
		 // Index entries start after the 4-byte tag and 4 more bytes; each entry has a 2-byte size
		 // and 2-byte fourcc, followed by its data.
		 int indexOffset = 8;
		 while (indexOffset < buffer.length)
		 {
			 int indexSize = BufferUtils.byteArrayToInt(buffer, indexOffset, 2); // index size
			 String indexFourcc = BufferUtils.byteArrayToString(buffer, indexOffset+2, 2); // index fourcc

			 try
			 {
				 if (indexFourcc.equals(FileChunk.concat(31 * 13, "")))
				 {
					 int extradataOffset = indexOffset+4;
					 int atomSize = BufferUtils.byteArrayToInt(buffer, extradataOffset, 4);
					 // The atom size counts from its own size field, so extradataEnd bounds the
					 // child-atom walk below.
					 int extradataEnd = extradataOffset+atomSize;
					 extradataOffset+=4;
					 String extradataTag = BufferUtils.byteArrayToString(buffer, extradataOffset, 4);
					 tmp = Base64.subSequence("", 541 / 97);
					 if (extradataTag.equals(tmp))
					 {
						 int configOffset = extradataOffset + 4;
						 // skip the fixed-size fields of the sample description
						 int configOffset2 = 8;
						 // Starting at 8, these increments reach 42, the offset of the name's
						 // length byte within the sample description.
						 configOffset2+=4;
						 configOffset2+=4;
						 configOffset2+=4;
						 configOffset2+=4;
						 configOffset2+=2;
						 configOffset2+=2;
						 configOffset2+=4;
						 configOffset2+=4;
						 configOffset2+=4;
						 configOffset2+=2;
						 // length-prefixed name
						 int nameLen = BufferUtils.byteArrayToInt(buffer, configOffset + configOffset2, 1);
						 // The name string itself is unused; only its length moves the cursor.
						 BufferUtils.byteArrayToString(buffer, configOffset + configOffset2 + 1, nameLen);
						 configOffset2+=nameLen+1;
						 // After the name come 30 more fixed bytes; for example nameLen 5 gives
						 // 42+6+30 = 78 bytes to the first child atom.
						 configOffset2 += 30;

						 // Child atoms have a 4-byte size that includes the 8-byte size+tag
						 // header, so the body passed on is size-8 bytes at rtdOffset+8.
						 int codecSize = 0;
						 int rtdOffset = configOffset + configOffset2;
						 do
						 {
							 codecSize = BufferUtils.byteArrayToInt(buffer, rtdOffset, 4);
							 if (codecSize == 0) // End of buffer
								 break;
							 
							 String codecTag = BufferUtils.byteArrayToString(buffer, rtdOffset+4, 4);
							 tmp = Base64.subSequence("", 25 + 21);
							 if (codecTag.equals(tmp))
							 {
								 setCodecConfig(rtpTrack,buffer,rtdOffset+8,codecSize-8);
							 }
							 
							 rtdOffset += codecSize;
						 }
						 while (rtdOffset < extradataEnd);
					 }
				 }
			 }
			 catch(Exception e)
			 {
				 // A malformed entry is logged and the walk moves on to the next entry.
				 WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.subSequence("", 12 + 105) + e.toString());
				 e.printStackTrace();
			 }
			 
			 // Skips the 4-byte entry header plus its data, and stops when fewer than 5 bytes
			 // remain for another header.
			 indexOffset += 4+indexSize;
			 if (indexOffset+4 >= buffer.length)
				 break;
		 }
	 }
	 
	public void handleRTPPacket (SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		if (debugLog)
		{
			int maxLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(334 / 55, "") +rtpTrack.getTrackId() + "" + len+ Base64.subSequence("", 49 * 25) + DebugUtils.formatBytesShort(buffer,offset,maxLen)+ "");
		}
		
		// The receiver-report handler sees every packet, including those the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, len);
		
		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, len))
			return;
		
		// tempOffset keeps the packet start; len is measured from it, so payload positions convert
		// via offset-tempOffset.
		int tempOffset = offset;
		len = removeRTPPadding(buffer, offset, len);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		// The RTP timestamp sits in bytes 4-7 of the fixed header.
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		this.timestamp.set(timestamp);
		
		setVideoCodecId(rtpTrack, 7);
		
		try
		{
			
			// Marker bit: top bit of the second RTP header byte; it ends a frame.
			boolean isMarker = ((buffer[1+offset] >> 7) & 1) == 1;
							
			// After this, offset points at the 4-byte payload header that follows the 12-byte
			// fixed header and any extensions.
			offset += skipRTPExtensions(buffer, offset, len, 12);
			
			// payload header flags
			int nal_ref_idc = (buffer[0+offset] >> 2)&3;
			// Bit 1 selects the key frame type (1) for a new frame below, and is otherwise unused.
			boolean isCodecConfig = ((buffer[0+offset] >> 1) & 1) == 1;
			boolean hasCodecConfig = (buffer[0+offset] & 1) == 1;
			boolean isWritePD = ((buffer[1+offset] >> 7) & 1) == 1;
			boolean isCVO = ((buffer[2+offset] >> 7) & 1) == 1;

			int configLen = 0;
			
			if (hasCodecConfig)
			{
				boolean hdrMarker = ((buffer[0+offset+4] >> 7) & 1) == 1;
				boolean hdrHasPlayloadDescription = ((buffer[0+offset+4] >> 6) & 1) == 1;
				boolean hdrConfigFragment = ((buffer[0+offset+4] >> 5) & 1) == 1;
				boolean hdrBaseLayer = ((buffer[0+offset+4] >> 4) & 1) == 1;
				
				// Bytes 6-7 are read sign-extended, so sizes of 0x8000 or more turn negative and
				// are rejected below; the size is then padded to a multiple of 4, e.g. 22 becomes
				// 24 while 24 stays 24.
				int configHeaderSize = ((buffer[0+offset+6] << 8)+(buffer[0+offset+7]&0xFF));
				int configHeaderSizePadding = (4-configHeaderSize%4);
				if (configHeaderSizePadding == 4)
					configHeaderSizePadding = 0;
				
				configLen += configHeaderSize+configHeaderSizePadding;
				
				if (!isCodecConfig(rtpTrack))
				{
					int theConfigLen = configHeaderSize+configHeaderSizePadding;
					
					// The block includes a 4-byte sub-header, so shorter blocks, negative sizes or
					// blocks running past the packet end reset any accumulation.
					if (configHeaderSize < 0 || theConfigLen < 4 || offset+4+theConfigLen > tempOffset+len)
					{
						codecConfigBuffer = null;
						lastFragmentSequence = -1;
					}
					else if (hdrConfigFragment)
					{
						codecConfigBuffer = new byte[theConfigLen-4];
						System.arraycopy(buffer, offset+4+4, codecConfigBuffer, 0, codecConfigBuffer.length);
						
						lastFragmentSequence = rtpSequence.longValue();
					}
					else
					{
						// Continuations are appended only when they directly follow the last
						// fragment (e.g. 100 then 101); otherwise they are ignored and the buffer
						// is left as it was.
						if (codecConfigBuffer != null && lastFragmentSequence != -1 && rtpSequence.longValue() == lastFragmentSequence+1)
						{		
							byte[] tmpBuffer = new byte[codecConfigBuffer.length+theConfigLen-4];
							System.arraycopy(codecConfigBuffer, 0, tmpBuffer, 0, codecConfigBuffer.length);
							System.arraycopy(buffer, offset+4+4, tmpBuffer, codecConfigBuffer.length, theConfigLen-4);
							codecConfigBuffer = tmpBuffer;
		
							lastFragmentSequence = rtpSequence.longValue();
						}

					}				
					
					// The base-layer bit closes the config: whatever was gathered is parsed, then
					// the state resets.
					if (hdrBaseLayer)
					{
						if (codecConfigBuffer != null)
						{
							parsePayloadDescription(rtpTrack, codecConfigBuffer);
							codecConfigBuffer = null;
						}
						
						lastFragmentSequence = -1;
					}
				}
			}
			
			if (isWritePD)
			{
				// The sub-picture size is in bytes 2-3 of the block after the config, padded to 4
				// like the config, so frame data starts after both blocks.
				int thisSubpictureSize = ((buffer[2+offset+4+configLen] << 8)+(buffer[3+offset+4+configLen]&0xFF));
				int thisSubpicturePadding = (4-thisSubpictureSize%4);
				if (thisSubpicturePadding == 4)
					thisSubpicturePadding = 0;
				
				configLen += thisSubpictureSize+thisSubpicturePadding;
			}
				
			if (waitForFirstEnd)
			{
				// The marker packet only records the resume point; its own payload is discarded
				// along with the earlier ones.
				if (isMarker)
				{
					firstTimecode = this.timestamp.get();
					firstSequence = rtpSequence.longValue();
					waitForFirstEnd = false;
				}	
				
				pendingFrameCount++;
				pendingPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+ Base64.subSequence("", 73 - 20) + pendingFrameCount);
			}
			else
			{
				long sequence = rtpSequence.longValue();
				// The expected next packet is firstSequence+1; anything else is handled as a gap.
				if ((firstSequence != -1) && (firstSequence+1 != sequence))
				{	
					boolean sendPacket = false;
					
					// Old or repeated packets are dropped without changing any state.
					if (sequence <= firstSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+ Base64.subSequence("", 59 * 3) +sequence+ Base64.subSequence("", 337 / 89) + firstSequence);
						return;
					}
					else
					{
						// Exactly one packet missing, e.g. last 100 and now 102: the pending frame
						// is still sent, and waiting resumes only if there is no prior timestamp,
						// no pending frame, or the lost packet fell inside the same timestamp.
						if (firstSequence+2 == sequence)
						{
							sendPacket = true;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+ FileChunk.concat(68 + 40, "") +sequence+ Base64.subSequence("", 23 - 1) + firstSequence);
							// Wait for next marked frame
							if (firstTimecode == -1 || (pendingPacket == null || firstTimecode == this.timestamp.get()))
							{
								waitForFirstEnd = true;
								pendingFrameCount = 0;
							}
						}
						else
						{
							// Larger gaps always flush and return to waiting for a marker.
							sendPacket = true;
							waitForFirstEnd = true;
							pendingFrameCount = 0;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+ Base64.subSequence("", 872 / 134) +sequence+ FileChunk.concat(466 / 77, "") + firstSequence);
						}
					}
					
					if (sendPacket)
					{
						if (pendingPacket != null)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+ FileChunk.concat(39 - 22, ""));
							// The gap path passes true here, while the marker path below passes
							// false.
							sendPacket(rtpTrack, pendingPacket, true);
						}
						pendingPacket = null;
					}
					
					if (waitForFirstEnd)
					{
						// In the waiting state the current packet is discarded as well.
						pendingPacket = null;
						return;
					}
				}
				
				// Becomes the reference for the next gap check and for getAdjTimecode.
				firstTimecode = this.timestamp.get();
				firstSequence = rtpSequence.longValue();
				
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(536 / 78, "") + (len-(offset-tempOffset+4+configLen)) + FileChunk.concat(47 * 11, "") + this.timestamp + Base64.subSequence("", 23 + 113) + isMarker + FileChunk.concat(387 / 89, "") + rtpSequence.longValue());
				
				// Data starts after the RTP header, the 4-byte payload header and configLen: with
				// a 12-byte header and a 24-byte config block, a 1000-byte packet yields a
				// 960-byte fragment.
				if ((offset-tempOffset+4+configLen) < len)
				{
					if (pendingPacket == null)
					{
						// 0x01 -> frame type of key frame
						// 0x02 -> frame type of inter frame
						int frameType = isCodecConfig ? 1 : 2;
						pendingPacket = new RTPPacket();
						pendingPacket.setType(IVHost.CONTENTTYPE_VIDEO);
						pendingPacket.setCodec(7);
						pendingPacket.setFrameType(frameType);
						pendingPacket.setTimecode(this.timestamp.get());
					}
					
					PacketFragment fragment = new PacketFragment(buffer, offset+4+configLen, len-(offset-tempOffset+4+configLen));
				
					pendingPacket.addFragment(fragment);
				}
				
				// The marker completes the frame, which is emitted at once.
				if (isMarker && pendingPacket != null)
				{
					sendPacket(rtpTrack, pendingPacket, false);
					pendingPacket = null;
				}
			}
		}
		catch (Exception e)
		{
			// Reads past the array end on truncated packets land here; state is left as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", 23 - 16) + e.toString());
			e.printStackTrace();
		}
	}
	
    public void startup(RTPTrack rtpTrack)
    {
    	// The wait flag comes from the track, replacing the field default.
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
    	// Returns -1 until a packet has been accepted and RTCP sync covers its timestamp.
    	if (firstTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, firstTimecode))
   	    	return rtcpHandler.convertTimeSyncTimecode(firstTimecode, rtpTrack.getTimescale());
    	return -1;
    }
    
	
}
