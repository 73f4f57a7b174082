/*
 * Packs AAC frames into RTP packets. It groups several small frames into one aggregate packet and
 * splits a frame too large for one packet into fragments. handleAMFPacket learns the sample rate
 * from the stream's codec config and derives a smoothed RTP timestamp. It then either queues the
 * frame in pendingFragments, or flushes the group and fragments the frame. addAggregatePacket
 * turns the group into a PendingBlock, which the inherited writePendingBlocks sends. flushPackets
 * sends any group still held. getDescribeInfo builds the SDP text and also sets timescale and
 * channels, which handleAMFPacket then relies on.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit for the payload without the 12-byte RTP header; both the grouping test and the
	 * fragmenting test compare against it.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the first frame in the current group, or -1 while the group is empty; the
	 * aggregate packet carries it.
	 */
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = 96;
	}
	
	@SuppressWarnings("unused")
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket aacPacket, long timecode)
	{
		int totalBytesSent = 0;
		
		// Runs only on the first packet, so the group size is taken from the stream's properties
		// once, with the current value as fallback.
		if (!inited)
		{
			if (stream!=null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
					maxAudioGroupSize = props.getPropertyInt(com.lanteza.util.Base64.subSequence("", 21*63), maxAudioGroupSize);
			}
			
			inited = true;
		}
		
		// RTCP goes out before the frame is examined, so it is sent even for config packets or
		// frames that are skipped, and its bytes count in the result.
		totalBytesSent += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, aacPacket, timecode);
		try
		{
			if (aacPacket.getSize() >= 4)
			{
				int packetType = 0;
				int packetSize = 0;
				
				packetType = aacPacket.getFirstByte();
				packetSize = aacPacket.getSecondByte();
				
				int audioCodecId = 0;
				audioCodecId = FLVUtils.getAudioCodec(packetType);
	
				// Codec config packets produce no RTP output.
				if (!FLVUtils.isAudioCodecConfig(aacPacket))
				{
					// Extract the sample rate from the AudioCodecConfigPacket
					if (timescale < 0)
					{
						// The config payload starts after two leading bytes, hence offset 2. Until
						// a config decodes, timescale stays negative and frames are skipped
						// without output.
						AMFPacket audioConfig = stream.getAudioCodecConfigPacket(timecode);
						if (audioConfig != null && audioConfig.getSize() >= 4)
						{
							AACFrame frame = AACUtils.decodeAACCodecConfig(audioConfig.getData(), 2);
							if (frame != null)
							{
								timescale = frame.getSampleRate();
								channels = frame.getChannels();
								sampleCount = frame.getSampleCount();
							}
						}
					}
					if (timescale > 0)
					{
						// Raw timestamp from milliseconds; e.g. 23 ms at 44100 Hz gives
						// round(1014.3) = 1014.
						long tc = Math.round(timecode * timescale / 1000.0);
						
						if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
						{
							lastAACSampleRate = timescale;
							lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
						else
						{
							// use ideal timecode from last packet
							long idealTimecode = lastAACTimecode + sampleCount;
							// The expected timestamp is the last one plus one frame of samples. If
							// it maps back within 1 ms of the real timecode, it is used: 0 + 1024
							// at 44100 Hz is 23 ms, so a packet at 23 ms gets 1024 rather than
							// 1014, keeping the steps exact. A larger gap restarts from the raw
							// value.
							long testTimecode = Math.round(idealTimecode * 1000.0 / lastAACSampleRate);
							
							if ((int) Math.abs(testTimecode - timecode) <= 1)
							{
								tc = idealTimecode;
								lastAACTimecode = idealTimecode;
							}
							else
								lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
						}
	
						byte[] data = aacPacket.getData();
	
						int srcPos = 2;
						int srcLen = aacPacket.getSize() - srcPos;
						int srcBits = srcLen << 3;
	
						// The 4 extra bytes are the header-length field and one 2-byte frame
						// header, so any frame over 1356 bytes is fragmented.
						if (4 + srcLen > maxPacketSize)
						{
							// flush existing audio packets
							addAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
							totalBytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
							pendingCount = 0;
							pendingSize = 0;
							pendingTimecode = -1;
	
							// Fragmented packet
							int maxPayload = maxPacketSize - 2 - 2;
							// The fragment count rounds up and the size is spread evenly; e.g.
							// srcLen 3000 gives 3 fragments of 1000 bytes rather than 1356, 1356
							// and 288.
							int fragmentCount = srcLen / maxPayload + (srcLen % maxPayload > 0 ? 1 : 0);
							int payloadSize = srcLen / fragmentCount + (srcLen % fragmentCount > 0 ? 1 : 0);
	
							int offset = 0;
							int curFragment = 0;
	
							do
							{
								int len = payloadSize;
								if (offset + len > srcLen)
									len = srcLen - offset;
	
								int blockLen = RTPHEADERSIZE + 4 + len;
								byte[] rtpBuffer = new byte[blockLen];
								// Every fragment of a frame gets the same timestamp,
								// timecode*timescale/1000 with integer division.
								addPendingBlock(new PendingBlock(rtpBuffer, blockLen, timecode * timescale / 1000));
	
								// A header length of 16 bits announces one 2-byte frame header.
								// That header holds the whole frame's length shifted left by 3,
								// not the fragment's: 3000 becomes 24000.
								BufferUtils.intToByteArray(2 * 8, rtpBuffer, RTPHEADERSIZE, 2);
								BufferUtils.intToByteArray(srcBits, rtpBuffer, RTPHEADERSIZE + 2, 2);
								System.arraycopy(data, srcPos + offset, rtpBuffer, RTPHEADERSIZE + 4, len);
	
								curFragment++;
								offset += len;
							}
							while (offset < srcLen);
							
							// All fragments go out as one batch, so only the last carries the
							// marker bit.
							totalBytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
						}
						else
						{
							// This is the payload size if the frame joined the group: 2 bytes of
							// header length, 2 per frame header, plus all frame data. Two frames
							// totalling 600 plus a 400-byte one give 2+6+1000 = 1008, which fits;
							// an 800-byte one gives 1408, so the group is flushed first.
							int dataLen = (2 + 2 * (pendingCount + 1)) + (pendingSize + srcLen);
	
							if (pendingCount >= maxAudioGroupSize || dataLen > maxPacketSize)
							{
								// flush existing audio packets
								addAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
								totalBytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
								pendingCount = 0;
								pendingSize = 0;
								pendingTimecode = -1;
							}
	
							// add AAC frame to pending list
							pendingFragments.add(new PacketFragment(data, srcPos, srcLen));
							pendingCount++;
							pendingSize += srcLen;
							if (pendingTimecode < 0)
								pendingTimecode = tc;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.io.FileChunk.concat(83 + 13, "") + e.toString());
			e.printStackTrace();
			
		}
		return totalBytesSent;
	}

	/**
	 * Builds one RTP packet from the group. After the RTP header it writes a 16-bit header length
	 * in bits, then one 16-bit header per frame holding its length shifted left by 3, then the
	 * frame data in the same order; e.g. 3 frames give 2*3<<3 = 48. It does nothing when no frames
	 * are pending, and the caller resets the pending counters.
	 */
	private final void addAggregatePacket(OutputStream outputStream, int pendingCount, int pendingSize, long pendingTimecode)
	{
		int tagCount = pendingFragments.size();
		if (tagCount > 0)
		{
			int srcLen = pendingSize;
			int blockLen = RTPHEADERSIZE + 2 * (1 + pendingCount) + srcLen;
			byte[] rtpBuffer = new byte[blockLen];

			addPendingBlock(new PendingBlock(rtpBuffer, blockLen, pendingTimecode));

			// calc aggregate packet header bytes at beginning
			int curOffset = 0;
			BufferUtils.intToByteArray(2 * pendingCount << 3, rtpBuffer, RTPHEADERSIZE + curOffset, 2);
			curOffset += 2;
			for (int j = 0; j < tagCount; j++)
			{
				PacketFragment pf = pendingFragments.get(j);
				BufferUtils.intToByteArray(pf.getLen() << 3, rtpBuffer, RTPHEADERSIZE + curOffset, 2);
				curOffset += 2;
			}

			// fill rest of buffer with data segments
			for (int j = 0; j < tagCount; j++)
			{
				PacketFragment pf = pendingFragments.get(j);
				System.arraycopy(pf.getBuffer(), pf.getOffset(), rtpBuffer, RTPHEADERSIZE + curOffset, pf.getLen());
				curOffset += pf.getLen();
			}

			pendingFragments.clear();
		}
	}
	
	/**
	 * Sends a partly filled group; grouped frames wait until this runs or until a later frame
	 * forces a flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalBytesSent = 0;
		if (pendingCount > 0)
		{
			// flush existing audio packets
			addAggregatePacket(outputStream, pendingCount, pendingSize, pendingTimecode);
			totalBytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		return totalBytesSent;
	}
	
	/**
	 * A positive defaultTimescale wins over the decoded rate. Because timescale then becomes
	 * positive, handleAMFPacket skips reading the config, and sampleCount keeps its default.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaData, AMFPacket aacSequenceHeader, int bitRate, int defaultTimescale)
	{
		StringBuffer sdpStrBuf = new StringBuffer();
		channels = 0;
		timescale = defaultTimescale;

		try
		{
			long ts = metaData == null ? 0 : metaData.getAbsTimecode();
			
			// Without a usable sequence header, a single zero byte is hex-encoded as the config
			// and channels stays 0.
			byte[] configBytes = new byte[1];
			if (aacSequenceHeader != null && aacSequenceHeader.getSize() >= 4)
			{
				configBytes = new byte[aacSequenceHeader.getSize() - 2];
				System.arraycopy(aacSequenceHeader.getData(), 2, configBytes, 0, configBytes.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(configBytes, 0);
				if (frame != null)
				{
					if (timescale <= 0)
						timescale = frame.getSampleRate();
					channels = frame.getChannels();
				}
			}

			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(121-112, ""));
			sdpStrBuf.append(sdpTypeId);
			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(1667/243, ""));
			sdpStrBuf.append(timescale);
			sdpStrBuf.append("");
			sdpStrBuf.append(channels);
			sdpStrBuf.append(com.lanteza.util.Base64.subSequence("", 3*3));

			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(41+106, ""));
			sdpStrBuf.append(sdpTypeId);
			sdpStrBuf.append(com.lanteza.util.Base64.subSequence("", -54-10));
			sdpStrBuf.append(BufferUtils.encodeHexString(configBytes));
			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(79-56, ""));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.io.FileChunk.concat(119 + 105, "") + e.toString());
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStrBuf.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}	
}
