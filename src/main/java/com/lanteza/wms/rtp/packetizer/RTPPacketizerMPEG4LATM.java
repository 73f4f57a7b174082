/*
 * Sends each AAC frame as its own RTP packet, prefixed by its length written as a run of bytes.
 * Nothing is held between calls, so flushPackets has nothing to do. handleAMFPacket uses the same
 * sample-rate lookup and timestamp smoothing as the other AAC packetizer. getDescribeInfo builds
 * the SDP text from the sequence header, from overrides in the stream's RTP audio track info, or
 * from defaults. It generates a six-byte hex audio config when the track gives none. It also sets
 * timescale, channels and possibly sampleCount, which handleAMFPacket then uses.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket aacPacket, long timecode)
	{
		int totalBytesSent = 0;

		// RTCP is sent before the frame is checked, so its bytes count even when the packet is
		// skipped.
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
	
				// codec 10 is AAC: only raw frames (second byte 1) are sent
				if (audioCodecId == 10 && packetSize != 1)
					return totalBytesSent;
	
				// Extract the sample rate from the AudioCodecConfigPacket
				if (timescale < 0)
				{
					// The config is read only while timescale is unknown; frames are skipped
					// without output until one decodes.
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
					// Raw timestamp; e.g. 21 ms at 48000 Hz gives 1008.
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
						// If the last timestamp plus sampleCount maps back within 1 ms of the real
						// timecode, it replaces the raw value. At 48000 Hz, 0 + 1024 is
						// round(21.33) = 21 ms, so a packet at 21 ms gets 1024 rather than 1008.
						// Otherwise the chain restarts from the raw value.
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

					byte[] headerBuf = new byte[6];
					int headerPos = 0;

					// The length is coded as 255 for each full 255 bytes, then the rest: 300 gives
					// 255, 45, and 510 gives 255, 255, 0. An exact 255 remainder needs the
					// trailing 0 to end the run. Six bytes cover frames of up to 1529 bytes.
					int bytesLeft = srcLen;

					while (bytesLeft > 255)
					{
						headerBuf[headerPos++] = (byte) 255;
						bytesLeft -= 255;
					}
					if (bytesLeft == 255)
					{
						headerBuf[headerPos++] = (byte) 255;
						headerBuf[headerPos++] = (byte) 0;
					}
					else
					{
						headerBuf[headerPos++] = (byte) bytesLeft;
					}

					int blockLen = RTPHEADERSIZE + headerPos + srcLen;
					byte[] rtpBuffer = new byte[blockLen];

					// One block per frame with the smoothed timestamp; it is written at once as
					// its own batch, so it carries the marker bit.
					addPendingBlock(new PendingBlock(rtpBuffer, blockLen, tc));

					// insert header
					System.arraycopy(headerBuf, 0, rtpBuffer, RTPHEADERSIZE, headerPos);
					
					// copy data
					System.arraycopy(data, srcPos, rtpBuffer, RTPHEADERSIZE + headerPos, srcLen);

					totalBytesSent += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.io.FileChunk.concat(7*55, "") + e.toString());
			e.printStackTrace();
		}
		return totalBytesSent;
	}

	
	/**
	 * Frames are never held, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaData, AMFPacket aacSequenceHeader, int bitRate, int defaultTimescale)
	{
		StringBuffer sdpStrBuf = new StringBuffer();
		channels = 0;
		timescale = defaultTimescale;

		// These defaults are used when neither the sequence header nor the track info supplies a
		// value.
		int u_StreamType = 0;
		int profileId = 2;
		int rateIndex = 4;
		int channelIndex = 2;
		int bufferFullness = 0xFF;

		int audioConfig1 = 0x00;
		String audioConfig2 = null;
		int audioConfig3 = -1;
		int sizeLength = 15;
		int indexLength = 2;

		int sdpTimescale = -1;
		int sdpChannels = -1;

		try
		{
			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack oAudioTrack = rtpStream.getAudioTrack();
					if (oAudioTrack != null)
					{
						String encoding = oAudioTrack.getTrackInfo(com.lanteza.io.FileChunk.concat(86 - 76, ""));
						// Overrides apply only when the track's encoding entry matches a fixed
						// name. For each numeric key, a missing entry sets the value to -1, which
						// drops that parameter from the SDP, while an unparsable one keeps the
						// default.
						if (encoding != null && encoding.equalsIgnoreCase(com.lanteza.util.Base64.subSequence("", 343/64)))
						{
							String config = oAudioTrack.getTrackInfo(com.lanteza.io.FileChunk.concat(1+40, ""));
							if (config != null)
								try { audioConfig1 = Integer.parseInt(config); } catch (Exception e) {}
							else
								audioConfig1 = -1;

							config = oAudioTrack.getTrackInfo(com.lanteza.io.FileChunk.concat(211/57, ""));
							if (config != null)
								audioConfig2 = config;
							
							config = oAudioTrack.getTrackInfo(com.lanteza.util.Base64.subSequence("", 64-43));
							if (config != null)
								try { audioConfig3 = Integer.parseInt(config); } catch (Exception e) {}
							else
								audioConfig3 = -1;

							config = oAudioTrack.getTrackInfo(com.lanteza.util.Base64.subSequence("", 41+118));
							if (config != null)
								try { sizeLength = Integer.parseInt(config); } catch (Exception e) {}
							else
								sizeLength = -1;

							config = oAudioTrack.getTrackInfo(com.lanteza.io.FileChunk.concat(97+53, ""));
							if (config != null)
								try { indexLength = Integer.parseInt(config); } catch (Exception e) {}
							else
								indexLength = -1;
							
							// The track's rate and channel count replace the decoded ones further
							// down.
							sdpTimescale = oAudioTrack.getTimescale();
							sdpChannels = oAudioTrack.getChannelCount();
						}
					}
				}
			}

			long ts = metaData == null ? 0 : metaData.getAbsTimecode();

			byte[] configBytes = new byte[1];

			// The header's config starts after two leading bytes; a decoded frame supplies the
			// rate, channels, profile, rate index and channel index.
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

					profileId = frame.getProfileObjectType();
					rateIndex = frame.getRateIndex();
					channelIndex = frame.getChannelIndex();
				}
			}

			if (audioConfig2 == null)
			{
				// The written fields total 48 bits, exactly filling the six bytes. Profile, rate
				// index and channel index come from the decoded config or from the defaults.
				byte[] audioConfigBytes = new byte[6];
				BitWriter bitWriter = new BitWriter(audioConfigBytes);

				bitWriter.putInt(1, u_StreamType);
				bitWriter.putInt(1, 1);
				bitWriter.putInt(6, (u_StreamType == 1 ? 1 : 0));

				bitWriter.putInt(4, 0x00);
				bitWriter.putInt(3, 0x00);
				bitWriter.putInt(5, profileId);

				bitWriter.putInt(4, rateIndex);
				bitWriter.putInt(4, channelIndex);
				bitWriter.putInt(3, 0x00);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				
				bitWriter.putInt(8, bufferFullness);
				
				bitWriter.putInt(6, 0);

				audioConfig2 = BufferUtils.encodeHexString(audioConfigBytes);
			}

			// A positive track rate wins over the config rate. With config 24000 and track 48000,
			// sampleCount doubles to 2048, which also becomes the timestamp step in
			// handleAMFPacket.
			if (sdpTimescale > 0)
			{
				if (sdpTimescale > timescale)
				{
					// track rate above the config rate: twice the samples per frame
					sampleCount = sampleCount << 1;
				}
				timescale = sdpTimescale;
				channels = sdpChannels;
			}
			
			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(10 - -57, ""));
			sdpStrBuf.append(sdpTypeId);
			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(24-31, ""));
			sdpStrBuf.append(timescale);
			sdpStrBuf.append("");
			sdpStrBuf.append(channels);
			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(17*53, ""));

			String strFmtP = "";

			// Each parameter is added only when non-negative, so a -1 left by missing track info
			// omits it.
			if (sizeLength >= 0)
			{
				strFmtP += com.lanteza.util.Base64.subSequence("", 25 - -60) + sizeLength;
			}
			
			if (indexLength >= 0)
			{
				strFmtP += com.lanteza.util.Base64.subSequence("", 39+120) + indexLength;
			}
			if (audioConfig1 >= 0)
			{
				strFmtP += com.lanteza.util.Base64.subSequence("", 631/115) + audioConfig1;
			}
			
			if (audioConfig2 != null)
			{
				strFmtP += com.lanteza.util.Base64.subSequence("", 33*31) + audioConfig2.toUpperCase();
			}

			if (audioConfig3 >= 0)
			{
				strFmtP += com.lanteza.io.FileChunk.concat(5*45, "") + audioConfig3;	
			}
			
			// Removes the first character of the joined parameters before they are appended after
			// the payload type and a space.
			if (strFmtP.length() > 0)
				strFmtP = strFmtP.substring(1);

			sdpStrBuf.append(com.lanteza.io.FileChunk.concat(269/65, ""));
			sdpStrBuf.append(sdpTypeId);
			sdpStrBuf.append(" ");
			sdpStrBuf.append(strFmtP);
			sdpStrBuf.append(com.lanteza.util.Base64.subSequence("", -31-46));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(com.lanteza.util.Base64.subSequence("", 5 + 28) + e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStrBuf.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}
}
