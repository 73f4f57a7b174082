package com.lanteza.wms.media.h264;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 bitstream helpers: decoder configuration records (avcC), sequence parameter sets, NAL unit
 * framing (length prefixed or start code delimited) and frame types.
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;

	/**
	 * Every start code this class writes is the 4 byte form.
	 */
	private static final byte[] STARTCODE = {0, 0, 0, 1};

	/**
	 * Indexed by nal_unit_type, from 0 to 20.
	 */
	private static final String[] NALTYPENAMES = {"unspecified", "slice", "slice data partition A", "slice data partition B", "slice data partition C", "IDR slice", "SEI", "SPS", "PPS", "access unit delimiter", "end of sequence", "end of stream", "filler data", "SPS extension", "prefix NAL unit", "subset SPS", "reserved", "reserved", "reserved", "auxiliary slice", "slice extension"};

	/**
	 * Reads the exp-Golomb coded fields of a NAL unit payload with emulation prevention bytes
	 * removed.
	 */
	static class NALBitReader
	{
		byte[] data;
		int pos = 0;
		int end;

		NALBitReader(byte[] nal, int offset, int len)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream(len);
			int zeros = 0;
			for (int i = offset; i < offset + len; i++)
			{
				int b = nal[i] & 0xff;
				// A 03 after two zero bytes is an emulation prevention byte and is dropped; for
				// example, 00 00 03 01 reads as 00 00 01.
				if (zeros >= 2 && b == 3)
				{
					// The zero count restarts after a drop, so 00 00 03 00 00 03 drops both 03
					// bytes.
					zeros = 0;
					continue;
				}
				zeros = b == 0 ? zeros + 1 : 0;
				out.write(b);
			}
			data = out.toByteArray();
			end = data.length * 8;
		}

		int u(int n)
		{
			int v = 0;
			for (int i = 0; i < n; i++)
			{
				// Reading past the end throws. decodeAVCC catches this as a sign of a truncated
				// SPS.
				if (pos >= end)
					throw new IndexOutOfBoundsException("end of NAL unit");
				// Bits are read most significant first.
				v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
				pos++;
			}
			return v;
		}

		int ue()
		{
			int zeros = 0;
			while (u(1) == 0)
				zeros++;
			// n leading zeros, then a 1, then n bits give 2^n - 1 plus those bits; for example,
			// 00111 gives 3 + 3 = 6.
			return zeros == 0 ? 0 : ((1 << zeros) - 1 + u(zeros));
		}

		int se()
		{
			int v = ue();
			// Maps 1, 2, 3, 4 to 1, -1, 2, -2.
			return (v & 1) == 1 ? (v + 1) / 2 : -(v / 2);
		}
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] avcc)
	{
		return avcc == null ? null : decodeAVCC(avcc, 0);
	}

	/**
	 * Decodes a decoder configuration record and its first SPS; null when the bytes hold none.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] avcc, int offset)
	{
		H264CodecConfigParts parts = breakApartAVCC(avcc, offset, avcc.length - offset);
		if (parts == null || parts.sps == null)
			return null;
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		// The low two bits of byte 4 hold the length size minus one, so 0xff gives 4.
		info.nalUnitLen = (avcc[offset + 4] & 0x03) + 1;
		try
		{
			decodeSPS(parts.sps, info);
		}
		catch (Exception e)
		{
			// When the SPS cannot be parsed, profile and level come from the record instead.
			// Fields that decodeSPS set before it threw stay set.
			info.profileIDC = avcc[offset + 1] & 0xff;
			info.levelIDC = avcc[offset + 3] & 0xff;
		}
		return info;
	}

	private static void skipScalingList(NALBitReader br, int size)
	{
		// Once next reaches 0, the rest of the list repeats the last value and reads no more
		// deltas.
		int last = 8;
		int next = 8;
		for (int j = 0; j < size; j++)
		{
			if (next != 0)
				next = (last + br.se() + 256) % 256;
			last = next == 0 ? last : next;
		}
	}

	static void decodeSPS(byte[] sps, H264CodecConfigInfo info)
	{
		// Starts at 1 to skip the NAL header byte.
		NALBitReader br = new NALBitReader(sps, 1, sps.length - 1);
		info.profileIDC = br.u(8);
		// The constraint flags are not kept.
		br.u(8);
		info.levelIDC = br.u(8);
		// seq_parameter_set_id.
		br.ue();
		// Profiles outside the list below imply 4:2:0 chroma, which is format 1.
		int chromaFormat = 1;
		int p = info.profileIDC;
		// These profiles code chroma format, bit depths and scaling matrices in the SPS. Skipping
		// them keeps the later fields aligned.
		if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
		{
			chromaFormat = br.ue();
			if (chromaFormat == 3)
				br.u(1);
			// Luma and chroma bit depths, then the qpprime bypass flag.
			br.ue();
			br.ue();
			br.u(1);
			if (br.u(1) == 1)
			{
				// There are 12 lists for 4:4:4 and 8 otherwise. The first 6 are 4x4 lists of 16
				// values; the rest are 8x8 lists of 64.
				for (int i = 0; i < (chromaFormat != 3 ? 8 : 12); i++)
				{
					if (br.u(1) == 1)
						skipScalingList(br, i < 6 ? 16 : 64);
				}
			}
		}
		// log2_max_frame_num_minus4.
		br.ue();
		int pocType = br.ue();
		if (pocType == 0)
			br.ue();
		else if (pocType == 1)
		{
			// Delta flag and two offsets, then one offset for each frame in the reference cycle.
			br.u(1);
			br.se();
			br.se();
			int cycle = br.ue();
			for (int i = 0; i < cycle; i++)
				br.se();
		}
		// max_num_ref_frames, then the gaps_in_frame_num flag.
		br.ue();
		br.u(1);
		// Width in macroblocks; height in map units, which are field pairs when frames may be
		// interlaced.
		int widthMbs = br.ue() + 1;
		int heightMapUnits = br.ue() + 1;
		int frameMbsOnly = br.u(1);
		if (frameMbsOnly == 0)
			br.u(1);
		// direct_8x8_inference_flag.
		br.u(1);
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (br.u(1) == 1)
		{
			cropLeft = br.ue();
			cropRight = br.ue();
			cropTop = br.ue();
			cropBottom = br.ue();
		}
		// Crop offsets count in chroma units. For example, 1080p 4:2:0 codes 68 rows of 16 (1088)
		// and a bottom crop of 4, so 1088 - 2 * 4 = 1080.
		int cropUnitX = chromaFormat == 0 || chromaFormat == 3 ? 1 : 2;
		int cropUnitY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
		info.width = widthMbs * 16 - cropUnitX * (cropLeft + cropRight);
		// When frameMbsOnly is 0, each map unit covers two fields, which doubles the height.
		info.height = (2 - frameMbsOnly) * heightMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		info.displayWidth = info.width;
		info.displayHeight = info.height;

		// vui_parameters_present_flag.
		if (br.u(1) == 1)
		{
			// aspect_ratio_info_present_flag.
			if (br.u(1) == 1)
			{
				int[][] sars = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11}, {80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}};
				int idc = br.u(8);
				// 255 is Extended_SAR, which gives the width and height as 16 bit values.
				if (idc == 255)
				{
					info.sarWidth = br.u(16);
					info.sarHeight = br.u(16);
				}
				else if (idc > 0 && idc < sars.length)
				{
					info.sarWidth = sars[idc][0];
					info.sarHeight = sars[idc][1];
				}
				// Only the width is stretched; for example, 1440 wide with SAR 4:3 displays as
				// 1920.
				if (info.sarWidth > 0 && info.sarHeight > 0)
					info.displayWidth = (int)Math.round((double)info.width * info.sarWidth / info.sarHeight);
			}
			// Overscan info.
			if (br.u(1) == 1)
				br.u(1);
			// Video signal type: 4 bits of format and range, then 3 bytes of colour description.
			if (br.u(1) == 1)
			{
				br.u(4);
				if (br.u(1) == 1)
					br.u(24);
			}
			// Chroma sample location, top and bottom fields.
			if (br.u(1) == 1)
			{
				br.ue();
				br.ue();
			}
			if (br.u(1) == 1)
			{
				// Each 32 bit value is read as two halves because u returns an int. The long keeps
				// the result unsigned.
				long unitsInTick = ((long)br.u(16) << 16) | br.u(16);
				long timeScale = ((long)br.u(16) << 16) | br.u(16);
				if (unitsInTick > 0)
					info.frameRate = timeScale / (2.0 * unitsInTick);
			}
		}
	}

	/**
	 * The SPS and PPSs of a decoder configuration record; null when it is too short.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] avcc, int offset, int len)
	{
		// Anything shorter than 7 bytes gives null.
		if (avcc == null || len < 7)
			return null;
		int end = offset + len;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int pos = offset + 5;
		// The low 5 bits hold the SPS count; the top 3 bits are reserved.
		int spsCount = avcc[pos++] & 0x1f;
		for (int i = 0; i < spsCount && pos + 2 <= end; i++)
		{
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			// A truncated SPS returns what was read so far, with no PPSs.
			if (pos + size > end)
				return parts;
			byte[] sps = new byte[size];
			System.arraycopy(avcc, pos, sps, 0, size);
			// Only the first SPS is kept.
			if (parts.sps == null)
				parts.sps = sps;
			pos += size;
		}
		// A record that ends after the SPSs gives parts with no PPSs.
		if (pos >= end)
			return parts;
		int ppsCount = avcc[pos++] & 0xff;
		for (int i = 0; i < ppsCount && pos + 2 <= end; i++)
		{
			int size = ((avcc[pos] & 0xff) << 8) | (avcc[pos + 1] & 0xff);
			pos += 2;
			// A truncated PPS ends the scan; PPSs read before it are kept.
			if (pos + size > end)
				break;
			byte[] pps = new byte[size];
			System.arraycopy(avcc, pos, pps, 0, size);
			parts.ppss.add(pps);
			pos += size;
		}
		return parts;
	}

	/**
	 * Builds a decoder configuration record with 4 byte NAL unit lengths.
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo configInfo)
	{
		if (configInfo == null || configInfo.sps == null || configInfo.sps.length < 4)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] sps = configInfo.sps;
		// Version 1, then profile, compatibility flags and level copied from SPS bytes 1 to 3.
		out.write(1);
		out.write(sps[1]);
		out.write(sps[2]);
		out.write(sps[3]);
		// 0xff sets the reserved bits and a length size of 4; 0xe1 sets the reserved bits and one
		// SPS.
		out.write(0xff);
		out.write(0xe1);
		out.write((sps.length >> 8) & 0xff);
		out.write(sps.length & 0xff);
		out.write(sps, 0, sps.length);
		List<byte[]> ppss = configInfo.ppss == null ? new ArrayList<byte[]>() : configInfo.ppss;
		// write(int) keeps only the low 8 bits of the count.
		out.write(ppss.size());
		for (byte[] pps : ppss)
		{
			out.write((pps.length >> 8) & 0xff);
			out.write(pps.length & 0xff);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	private static boolean isStartCode(byte[] data, int pos, int end)
	{
		// Matches 00 00 01 or 00 00 00 01 at pos.
		return pos + 3 <= end && data[pos] == 0 && data[pos + 1] == 0 && (data[pos + 2] == 1 || (pos + 4 <= end && data[pos + 2] == 0 && data[pos + 3] == 1));
	}

	/**
	 * [offset, length] pairs of the NAL units of a frame, start code delimited when it begins
	 * with a start code and 4 byte length prefixed otherwise.
	 */
	private static List<int[]> findNALUnits(byte[] data, int offset, int len, int nalUnitLen)
	{
		List<int[]> ret = new ArrayList<int[]>();
		int end = offset + len;
		// The framing is decided from the first bytes only.
		if (isStartCode(data, offset, end))
		{
			int start = -1;
			int i = offset;
			while (i < end)
			{
				// Only the 3 byte pattern is searched. The extra zero of a 4 byte code is trimmed
				// below as a trailing zero.
				if (i + 3 <= end && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1)
				{
					if (start >= 0)
					{
						int e = i;
						// Trailing zeros are not part of the unit.
						while (e > start && data[e - 1] == 0)
							e--;
						ret.add(new int[]{start, e - start});
					}
					i += 3;
					start = i;
					continue;
				}
				i++;
			}
			// The last unit runs to end, and its trailing zeros are kept.
			if (start >= 0 && start < end)
				ret.add(new int[]{start, end - start});
			return ret;
		}
		int pos = offset;
		while (pos + nalUnitLen <= end)
		{
			int size = 0;
			for (int i = 0; i < nalUnitLen; i++)
				size = (size << 8) | (data[pos + i] & 0xff);
			pos += nalUnitLen;
			// A zero or overrunning length ends the scan; units before it are kept.
			if (size <= 0 || pos + size > end)
				break;
			ret.add(new int[]{pos, size});
			pos += size;
		}
		return ret;
	}

	/**
	 * The SPS and PPSs found among the NAL units of a frame; null when it holds no SPS.
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		RTPPacketCodecConfigInfo configInfo = null;
		// Frames without a start code are read with 4 byte lengths.
		for (int[] nal : findNALUnits(data, offset, len, 4))
		{
			int type = data[nal[0]] & 0x1f;
			if (type != NALTYPE_SPS && type != NALTYPE_PPS)
				continue;
			byte[] unit = new byte[nal[1]];
			System.arraycopy(data, nal[0], unit, 0, nal[1]);
			if (configInfo == null)
				configInfo = new RTPPacketCodecConfigInfo();
			if (type == NALTYPE_SPS)
				configInfo.sps = unit;
			else
			{
				if (configInfo.ppss == null)
					configInfo.ppss = new ArrayList<byte[]>();
				configInfo.ppss.add(unit);
			}
		}
		// PPSs without an SPS give null.
		return configInfo == null || configInfo.sps == null ? null : configInfo;
	}

	/**
	 * SPS and PPSs each behind a start code, as Smooth Streaming's CodecPrivateData wants them.
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(STARTCODE, 0, 4);
		out.write(parts.sps, 0, parts.sps.length);
		for (byte[] pps : parts.ppss)
		{
			out.write(STARTCODE, 0, 4);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	/**
	 * Rewrites the NAL unit length fields of a frame from oldLen to newLen bytes.
	 */
	public static byte[] fixNALUnitSizeLen(byte[] data, int offset, int len, int oldLen, int newLen)
	{
		List<int[]> nals = findNALUnits(data, offset, len, oldLen);
		// Returns null when no NAL unit is found.
		if (nals.size() == 0)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + nals.size() * 4);
		for (int[] nal : nals)
		{
			// Big-endian in newLen bytes; for example, size 300 with newLen 2 is written as 01 2c.
			for (int i = newLen - 1; i >= 0; i--)
				out.write((nal[1] >> (8 * i)) & 0xff);
			out.write(data, nal[0], nal[1]);
		}
		return out.toByteArray();
	}

	/**
	 * Start code delimited NAL units of a frame with 4 byte lengths; key frames get the SPS and
	 * PPSs in front.
	 */
	public static PacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts parts)
	{
		PacketFragmentList list = new PacketFragmentList();
		// Frame type 1 is a key frame, as extractFrameType reports it. The config parameter sets
		// go ahead of its slices.
		if (frameType == 1 && parts != null && parts.sps != null)
		{
			list.addPacketFragment(new PacketFragment(STARTCODE, 0, 4));
			list.addPacketFragment(new PacketFragment(parts.sps, 0, parts.sps.length));
			for (byte[] pps : parts.ppss)
			{
				list.addPacketFragment(new PacketFragment(STARTCODE, 0, 4));
				list.addPacketFragment(new PacketFragment(pps, 0, pps.length));
			}
		}
		for (int[] nal : findNALUnits(data, offset, len, 4))
		{
			int type = data[nal[0]] & 0x1f;
			// SPS and PPS units inside a key frame are skipped, since the config sets were already
			// put in front.
			if (frameType == 1 && parts != null && (type == NALTYPE_SPS || type == NALTYPE_PPS))
				continue;
			list.addPacketFragment(new PacketFragment(STARTCODE, 0, 4));
			list.addPacketFragment(new PacketFragment(data, nal[0], nal[1]));
		}
		return list;
	}

	/**
	 * Turns NAL units that stand behind start codes (mode bit 1: 4 byte, bit 2: 3 byte codes)
	 * within a length prefixed frame into 4 byte length prefixed ones. The bytes before offset are
	 * kept.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int mode)
	{
		int end = offset + len;
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 16);
		// Bytes before offset are copied unchanged.
		out.write(data, 0, offset);
		int pos = offset;
		// A tail shorter than 4 bytes is dropped.
		while (pos + 4 <= end)
		{
			// The 4 byte code is checked first, so 00 00 00 01 is never read as a length.
			boolean sc4 = (mode & 1) != 0 && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 0 && data[pos + 3] == 1;
			boolean sc3 = !sc4 && (mode & 2) != 0 && data[pos] == 0 && data[pos + 1] == 0 && data[pos + 2] == 1;
			int start;
			int size;
			if (sc4 || sc3)
			{
				start = pos + (sc4 ? 4 : 3);
				int next = start;
				// Scans ahead to the next 3 or 4 byte start code.
				while (next + 3 <= end && !(data[next] == 0 && data[next + 1] == 0 && (data[next + 2] == 1 || (next + 3 < end && data[next + 2] == 0 && data[next + 3] == 1))))
					next++;
				// With no further code, the unit runs to end.
				if (next + 3 > end)
					next = end;
				size = next - start;
			}
			else
			{
				size = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
				start = pos + 4;
				// A negative or overrunning length makes the rest of the frame one unit.
				if (size < 0 || start + size > end)
					size = end - start;
			}
			out.write((size >> 24) & 0xff);
			out.write((size >> 16) & 0xff);
			out.write((size >> 8) & 0xff);
			out.write(size & 0xff);
			out.write(data, start, size);
			pos = start + size;
		}
		return out.toByteArray();
	}

	/**
	 * FLV frame type from the slices of a frame: 1 for IDR, 3 for non-reference, 2 otherwise;
	 * -1 when the frame holds no slice.
	 */
	public static int extractFrameType(byte[] data, int offset, int len, int nalUnitLen)
	{
		int frameType = -1;
		for (int[] nal : findNALUnits(data, offset, len, nalUnitLen))
		{
			int type = data[nal[0]] & 0x1f;
			// An IDR slice anywhere makes the frame 1.
			if (type == NALTYPE_IDR)
				return 1;
			if (type == NALTYPE_SLICE && frameType < 0)
				frameType = ((data[nal[0]] >> 5) & 0x03) == 0 ? 3 : 2;
		}
		return frameType;
	}

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
			case 66:
				return "Baseline";
			case 77:
				return "Main";
			case 88:
				return "Extended";
			case 100:
				return "High";
			case 110:
				return "High 10";
			case 122:
				return "High 4:2:2";
			case 244:
				return "High 4:4:4";
			default:
				return profileIDC + "";
		}
	}

	public static String levelIDCToString(int levelIDC)
	{
		// level_idc is ten times the level, so 31 gives "3.1" and 40 gives "4".
		if (levelIDC % 10 == 0)
			return (levelIDC / 10) + "";
		return (levelIDC / 10) + "." + (levelIDC % 10);
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		if (nalUnitType >= 0 && nalUnitType < NALTYPENAMES.length)
			return NALTYPENAMES[nalUnitType];
		return "unknown(" + nalUnitType + ")";
	}
}
