/*
 * Builds single 188-byte MPEG transport stream packets in place. fillPCR writes an adaptation-only
 * packet carrying a clock reference, fillPAT and fillPATWrong copy fixed hex-encoded tables, and
 * the fillPMT variants assemble a program map section with its length and CRC. Each writer starts
 * at pos, sets the continuity counter nibble from contCounter, and pads up to pos + 188 through
 * fillBlock. The codec mapping methods turn codec ids into the stream type bytes that go into the
 * PMT.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.packetizer.RTPMPEGTSFill;
import com.lanteza.wms.vhost.IVHost;

public class TransportStreamUtils
{
	static public final int		TS_PACKETLEN						= 188;
	static public final int		STREAM_TYPE_VIDEO_UNKNOWN			= 0x0;
	static public final int		STREAM_TYPE_AUDIO_UNKNOWN			= 0x0;
	static public final int		STREAM_TYPE_VIDEO_MPEG1				= 0x01;
	static public final int		STREAM_TYPE_VIDEO_MPEG2				= 0x02;
	static public final int		STREAM_TYPE_AUDIO_MPEG1				= 0x03;
	static public final int		STREAM_TYPE_AUDIO_MPEG2				= 0x04;
	static public final int		STREAM_TYPE_PRIVATE_SECTION			= 0x05;
	static public final int		STREAM_TYPE_PRIVATE_DATA			= 0x06;
	static public final int		STREAM_TYPE_AUDIO_AAC				= 0x0F;
	static public final int		STREAM_TYPE_AUDIO_HEAAC				= 0x11;
	static public final int		STREAM_TYPE_VIDEO_MPEG4				= 0x10;
	static public final int		STREAM_TYPE_VIDEO_H264				= 0x1B;
	static public final int		STREAM_TYPE_AUDIO_AC3				= 0x81;
	static public final int		STREAM_TYPE_AUDIO_DTS				= 0x8A;

	/**
	 * Only H.264 maps to a stream type; every other codec yields 0, which fillPMT treats as no
	 * video entry.
	 */
	public static int videoCodecToStreamType(int codec)
	{
		int ret = STREAM_TYPE_VIDEO_UNKNOWN;
		switch (codec)
		{
			case IVHost.CODEC_VIDEO_H264:
			{
				ret = STREAM_TYPE_VIDEO_H264;
			}
				break;
		}

		return ret;
	}

	public static int audioCodecToStreamType(int codec)
	{
		return audioCodecToStreamType(codec, -1);
	}

	/**
	 * AAC gives 0x0F on both branches, so audioConfig does not change the result; MP3 gives 0x04
	 * and other codecs give 0.
	 */
	public static int audioCodecToStreamType(int codec, int audioConfig)
	{
		int ret = STREAM_TYPE_AUDIO_UNKNOWN;
		switch (codec)
		{
			case IVHost.CODEC_AUDIO_AAC:
			{
				if (audioConfig == 0)
					ret = STREAM_TYPE_AUDIO_AAC;
				else
					ret = STREAM_TYPE_AUDIO_AAC;
			}
				break;
			case IVHost.CODEC_AUDIO_MP3:
			{
				ret = STREAM_TYPE_AUDIO_MPEG2;
			}
				break;
		}

		return ret;
	}

	/**
	 * Copies endPos bytes of the shared fill pattern to data[pos]; endPos is a count, not an end
	 * index, and both arrays need that many bytes.
	 */
	public static void fillBlock(byte[] data, int pos, int endPos)
	{
		final byte[] streamFill = RTPMPEGTSFill.FILL;
		System.arraycopy(streamFill, 0, data, pos, endPos);
	}

	public static void fillPCR(byte[] data, int pos, long contCounter, boolean discontinuity, long pcr)
	{
		// ts header
		byte[] adaptationHeader = {0x47, 0x01, 0x00, 0x20, (byte) 0xb7, 0x10, 0, 0, 0, 0, 0, 0}; // PID 0x100, adaptation field only, PCR flag
		int p = 0;
		System.arraycopy(adaptationHeader, 0, data, pos + p, adaptationHeader.length); // adaptation header

		// The low nibble of byte 3 holds the counter, and the mask keeps the adaptation-only flag,
		// so a counter of 18 writes 2.
		data[pos + p + 3] &= 0xf0;
		data[pos + p + 3] |= (byte) (contCounter & 0xF); // ts header continuity counter

		// Byte 5 is the adaptation flags byte, which already holds the PCR flag 0x10.
		if (discontinuity == true)
			data[pos + p + 5] |= 0x80; // signal discontinuity

		// pcr is multiplied by 90, e.g. 1000 becomes 90000, then shifted left 7 so the 33-bit
		// value sits in bits 7 to 39 and fills bytes 3 to 7 of the array.
		long pcr64 = pcr * 90;
		pcr64 <<= 7;
		byte[] pcrb = BufferUtils.longToByteArray(pcr64);

		// PCR field, most significant byte first
		int inc = 6;
		// Byte 10 takes the value's lowest bit in its top bit; adding 126 sets the six bits below
		// it, leaving its low bit and byte 11 zero.
		data[pos + p + inc + 4] = (byte) (pcrb[7] & 0x80);
		data[pos + p + inc + 4] += 126;
		data[pos + p + inc + 3] = (byte) (pcrb[6] & 0xFF);
		data[pos + p + inc + 2] = (byte) (pcrb[5] & 0xFF);
		data[pos + p + inc + 1] = (byte) (pcrb[4] & 0xFF);
		data[pos + p + inc + 0] = (byte) (pcrb[3] & 0xFF);

		// Padding starts after the 12 header bytes and covers 176 bytes, ending at pos + 188.
		int len = adaptationHeader.length;
		fillBlock(data, pos + len, TS_PACKETLEN - len);
	}

	public static void fillPATWrong(byte[] data, int pos, long contCounter, int streamType, int pmtPID)
	{
		int p = 0;

		data[pos + p++] = 0x47; // header

		byte[] pat;

		// A zero streamType selects the first hex table, any other value the second.
		if (streamType == 0)
			pat = BufferUtils.decodeHexString(FileChunk.concat(14 + 32, ""));
		else
			pat = BufferUtils.decodeHexString(FileChunk.concat(68 + 22, ""));

		System.arraycopy(pat, 0, data, pos, pat.length);
		data[pos + p + 3] &= 0xf0;
		data[pos + p + 3] |= (byte) (contCounter & 0xF); // ts header continuity counter

		int len = pat.length;
		fillBlock(data, pos + len, TS_PACKETLEN - len);
	}

	public static void fillPAT(byte[] data, int pos, long contCounter)
	{
		int p = 0;

		// The decoded table is copied from byte 0, and only the counter nibble of byte 3 changes,
		// so every call emits the same table apart from the counter.
		byte[] pat = BufferUtils.decodeHexString(Base64.subSequence("", 34 + 100));

		System.arraycopy(pat, 0, data, pos, pat.length);
		data[pos + p + 3] &= 0xf0;
		data[pos + p + 3] |= (byte) (contCounter & 0xF); // ts header continuity counter

		int len = pat.length;
		fillBlock(data, pos + len, TS_PACKETLEN - len);
	}

	public static void fillPMT(byte[] data, int pos, long contCounter, int audioPid, int videoPid, int audioType, int videoType)
	{
		// Passes -1 as the ID3 PID, which skips the ID3 descriptor and stream entry.
		fillPMT(data, pos, contCounter, audioPid, videoPid, -1, audioType, videoType);
	}

	public static void fillPMT(byte[] data, int pos, long contCounter, int audioPid, int videoPid, int timedID3Pid, int audioType, int videoType)
	{
		int p = 0;
		int pidMask = 0x0FFF;

		data[pos + p++] = 0x47; // header
		// PID 0x0FFF with the unit-start bit gives 0x4F and 0xFF; byte 3 is 0x10 plus the
		// counter's low nibble.
		data[pos + p++] = (byte) (0x40 + ((pidMask & 0x1f00) >> 8));
		data[pos + p++] = (byte) (pidMask & 0x00FF);

		data[pos + p++] = (byte) (0x10 + (contCounter & 0x0F));

		data[pos + p++] = 0; // pointer
		data[pos + p++] = 2; // table id PMT
		data[pos + p++] = (byte) 0xb0; // header, section length hi
		data[pos + p++] = 0; // header, section length lo ** set

		// pmtLen is the index just past the section-length byte; the length counts every byte
		// after it, up to and including the CRC.
		int pmtLen = p;

		data[pos + p++] = 0; // program number hi
		data[pos + p++] = 1; // program number lo
		data[pos + p++] = (byte) 0xc1; // version
		data[pos + p++] = 0; // section no
		data[pos + p++] = 0; // last section no

		// The PCR PID is the audio PID unless there is no audio, in which case it is the video
		// PID.
		int pcrPID = audioPid;

		if (audioType == 0)
			pcrPID = videoPid;

		data[pos + p++] = (byte) (0xe0 + (pcrPID >> 8)); // pcr pid
		data[pos + p++] = (byte) (pcrPID & 0x00FF); // pcr pid
		data[pos + p++] = (byte) 0xf0; // program info length hi

		// 0x11 counts the 17 descriptor bytes written below: the tag, a length of 15 and 15
		// payload bytes.
		data[pos + p++] = (byte) (timedID3Pid > 0 ? 0x11 : 0x00); // info length
		if (timedID3Pid > 0)
		{
			data[pos + p++] = (byte) 0x25; // timed ID3 descriptor
			data[pos + p++] = (byte) 0x0f;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0x49;
			data[pos + p++] = (byte) 0x44;
			data[pos + p++] = (byte) 0x33;
			data[pos + p++] = (byte) 0x20;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0x49;
			data[pos + p++] = (byte) 0x44;
			data[pos + p++] = (byte) 0x33;
			data[pos + p++] = (byte) 0x20;
			data[pos + p++] = (byte) 0x00;
			data[pos + p++] = (byte) 0x1f;
			data[pos + p++] = (byte) 0x00;
			data[pos + p++] = (byte) 0x01;

			// Stream entry: type 0x15, the PID, then an info length of 15 covering a descriptor
			// tag, its length 13 and 13 bytes.
			data[pos + p++] = (byte) 0x15; // timed ID3 stream
			data[pos + p++] = (byte) (0xe0 + (timedID3Pid >> 8)); // id3 pid
			data[pos + p++] = (byte) (timedID3Pid & 0x00FF);
			data[pos + p++] = (byte) 0xf0;
			data[pos + p++] = (byte) 0x0f;
			data[pos + p++] = (byte) 0x26;
			data[pos + p++] = (byte) 0x0d;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0x49;
			data[pos + p++] = (byte) 0x44;
			data[pos + p++] = (byte) 0x33;
			data[pos + p++] = (byte) 0x20;
			data[pos + p++] = (byte) 0xff;
			data[pos + p++] = (byte) 0x49;
			data[pos + p++] = (byte) 0x44;
			data[pos + p++] = (byte) 0x33;
			data[pos + p++] = (byte) 0x20;
			data[pos + p++] = (byte) 0x00;
			data[pos + p++] = (byte) 0x0f;
		}

		// A type of 0 omits the entry, so passing 0 for both leaves a PMT with no streams.
		if (audioType != 0)
		{
			data[pos + p++] = (byte) audioType; // audio type
			data[pos + p++] = (byte) (0xe0 + (audioPid >> 8)); // audio pid
			data[pos + p++] = (byte) (audioPid & 0x00FF);
			data[pos + p++] = (byte) 0xf0;
			data[pos + p++] = 0;
		}

		if (videoType != 0)
		{
			data[pos + p++] = (byte) videoType; // video type
			data[pos + p++] = (byte) (0xe0 + (videoPid >> 8)); // video pid
			data[pos + p++] = (byte) (videoPid & 0x00FF);
			data[pos + p++] = (byte) 0xf0;
			data[pos + p++] = 0;
		}

		// With audio and video and no ID3, p ends at 27, so the length is 27 - 8 + 4 = 23, added
		// to the low length byte.
		int pmtLen2 = p - pmtLen + 4;
		data[pos + pmtLen - 1] += pmtLen2; // section len

		// The CRC covers pmtLen2 - 1 bytes starting at the table id, 22 in that example, and stops
		// just before the CRC slot; the loop writes the returned int low byte first.
		int crc = BufferUtils.doCRC32(-1, data, pos + 5, pmtLen2 - 1);

		for (int i = 0; i < 4; i++)
			// crc
		{
			data[pos + p++] = (byte) (crc & 0xff);
			crc >>= 8;
		}

		int len = p;
		fillBlock(data, pos + len, TS_PACKETLEN - len);
	}

	/**
	 * Same layout as fillPMT with no ID3 PID: the program info length is always 0.
	 */
	public static void fillPMT2(byte[] data, int pos, long contCounter, int audioPid, int videoPid, int audioType, int videoType)
	{
		int p = 0;
		int pidMask = 0x0FFF;

		data[pos + p++] = 0x47; // header
		data[pos + p++] = (byte) (0x40 + ((pidMask & 0x1f00) >> 8));
		data[pos + p++] = (byte) (pidMask & 0x00FF);

		data[pos + p++] = (byte) (0x10 + (contCounter & 0x0F));

		data[pos + p++] = 0; // pointer
		data[pos + p++] = 2; // table id PMT
		data[pos + p++] = (byte) 0xb0; // header, section length hi
		data[pos + p++] = 0; // header, section length lo ** set

		int pmtLen = p;

		data[pos + p++] = 0; // program number hi
		data[pos + p++] = 1; // program number lo
		data[pos + p++] = (byte) 0xc1; // version
		data[pos + p++] = 0; // section no
		data[pos + p++] = 0; // last section no

		int pcrPID = audioPid;

		if (audioType == 0)
			pcrPID = videoPid;

		data[pos + p++] = (byte) (0xe0 + (pcrPID >> 8)); // pcr pid
		data[pos + p++] = (byte) (pcrPID & 0x00FF); // pcr pid
		data[pos + p++] = (byte) 0xf0; // program info length hi

		data[pos + p++] = 0; // info length

		if (audioType != 0)
		{
			data[pos + p++] = (byte) audioType; // audio type
			data[pos + p++] = (byte) (0xe0 + (audioPid >> 8)); // audio pid
			data[pos + p++] = (byte) (audioPid & 0x00FF);
			data[pos + p++] = (byte) 0xf0;
			data[pos + p++] = 0;
		}

		if (videoType != 0)
		{
			data[pos + p++] = (byte) videoType; // video type
			data[pos + p++] = (byte) (0xe0 + (videoPid >> 8)); // video pid
			data[pos + p++] = (byte) (videoPid & 0x00FF);
			data[pos + p++] = (byte) 0xf0;
			data[pos + p++] = 0;
		}

		int pmtLen2 = p - pmtLen + 4;
		data[pos + pmtLen - 1] += pmtLen2; // section len

		int crc = BufferUtils.doCRC32(-1, data, pos + 5, pmtLen2 - 1);

		for (int i = 0; i < 4; i++)
			// crc
		{
			data[pos + p++] = (byte) (crc & 0xff);
			crc >>= 8;
		}

		// Padding runs from the byte after the CRC up to pos + 188.
		int len = p;
		fillBlock(data, pos + len, TS_PACKETLEN - len);
	}

}
