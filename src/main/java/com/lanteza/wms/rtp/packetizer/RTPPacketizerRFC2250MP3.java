/*
 * Splits each FLV audio packet with codec id 2 into RTP packets and writes them out. Every packet
 * reserves 12 bytes for the RTP header and 4 bytes for a payload header, whose last two bytes hold
 * the fragment's offset within the frame. Packets are queued as pending blocks stamped with the
 * timecode scaled to the track clock. getDescribeInfo parses an MP3 frame header from a config
 * packet to find the sample rate and channel count. It stores both in fields and returns them with
 * an SDP string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Bounds payload header plus data, so chunks hold up to 1356 bytes and a packet is up to 1372
	 * bytes.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();

	/**
	 * Stays -1 until getDescribeInfo assigns it.
	 */
	protected int timescale = -1;
	protected int channels = -1;

	public RTPPacketizerRFC2250MP3()
	{
		// Per the RFC2250 spec: MPEG1, MPEG2 audio (see RFC 2250)
		sdpTypeId = 14;
	}

	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket amfPacket, long amfTimecode)
	{
		int totalSize = 0;

		totalSize += rtcpSender.sendRTCP(outStream, this, stream, audioTrack, amfPacket, amfTimecode);

		try
		{
			if (amfPacket.getSize() < 2)
			{
				return totalSize;
			}

			int b0 = amfPacket.getFirstByte();

			int audioCodec = FLVUtils.getAudioCodec(b0);
			if (audioCodec != 2)
			{
				return totalSize;
			}

			int flvDataOffset = 1;
			int flvDataSize = amfPacket.getSize() - flvDataOffset;
			// Sends everything after the one-byte FLV audio tag header; packets under 2 bytes are
			// rejected above, so at least one byte goes out.
			int rtpDataSize = flvDataSize;
			byte[] flvBytes = amfPacket.getData();

			int timescale = audioTrack.getTimescale();
			int dataOffset = 0;

			// every packet carries a 4-byte payload header after the 12-byte RTP header
			int dest_offset = 4;
			// Always emits at least one packet.
			do
			{
				byte[] payload;
				int chunk = maxPacketSize - dest_offset;

				if (chunk > rtpDataSize - dataOffset)
				{
					chunk = rtpDataSize - dataOffset;
				}

				int datalen = 12 + dest_offset + chunk;
				payload = new byte[datalen];

				// Scales the millisecond timecode to the track clock: 1000 ms at 44100 gives
				// 44100.
				addPendingBlock(new PendingBlock(payload, datalen, (amfTimecode * timescale / 1000L)));

				// Writes the running byte offset into header bytes 14–15 and leaves bytes 12–13
				// zero; the second packet of a large frame carries 1356.
				BufferUtils.intToByteArray(dataOffset, payload, 12 + 2, 2);

				// Source reads start past the tag byte, so dataOffset counts from the frame start.
				System.arraycopy(flvBytes, flvDataOffset + dataOffset, payload, 12 + dest_offset, chunk);

				dataOffset += chunk;
			} while (dataOffset < rtpDataSize);

			totalSize += writePendingBlocks(outStream, audioTrack, sdpTypeId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 871 / 195) + e.toString());
			e.printStackTrace();
		}

		return totalSize;
	}

	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack audioTrack)
	{
		int totalSize = 0;
		return totalSize;
	}

	public RTPDescribeInfo getDescribeInfo(RTPTrack audioTrack, IMediaStream stream, AMFPacket audioConfigPacket, AMFPacket audioConfigPacket1, int width, int timescale)
	{
		StringBuffer sdp = new StringBuffer();

		// Resets to 0, so the count stays 0 when there is no config packet or no header sync.
		channels = 0;
		
		this.timescale = timescale;	
		
		try
		{
			if (audioConfigPacket != null)
			{
				byte[] flvbytes = audioConfigPacket.getData();

				int flvDataOffset = 1;
				int flvDataSize = audioConfigPacket.getSize() - flvDataOffset;

				byte[] frameData_in = new byte[4];
				// Needs at least five data bytes; a shorter packet throws here, leaving the SDP
				// string empty while a describe info is still returned.
				System.arraycopy(flvbytes, flvDataOffset, frameData_in, 0, frameData_in.length);

				MP3HeaderData headerData = new MP3HeaderData();

				int header = MP3BufferedDecoder.syncHeader((byte)0, frameData_in, headerData);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, headerData);

					// A positive timescale argument takes precedence over the frequency read from
					// the header.
					if (this.timescale <= 0)
						this.timescale = MP3BufferedDecoder.frequency(headerData);

					channels = 0;
					// Mode 3 is counted as mono and modes 0–2 as stereo; any other value leaves 0.
					switch (headerData.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
						default:
							break;
					}
				}
			}

			sdp.append(FileChunk.concat(1242 / 208, "") + sdpTypeId + FileChunk.concat(105 - 22, "") + this.timescale + "" + channels + Base64.subSequence("", 37 * 27));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.subSequence("", 47 - -10) + e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdp.toString());
		describeInfo.setTimescale(this.timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(this.sdpTypeId);

		return describeInfo;
	}

}
