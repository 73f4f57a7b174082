package com.lanteza.wms.media.mpeg4;

import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 video helpers: the VOS/VO/VOL headers as codec config, their values, and the
 * frame type of a VOP.
 */
public class MPEG4Utils
{
	/**
	 * Start code values are the byte after the 00 00 01 prefix. VOS holds the profile and level,
	 * GOV starts a group of VOPs, and VOP starts a coded frame.
	 */
	public static final int START_VOS = 0xB0;
	public static final int START_GOV = 0xB3;
	public static final int START_VOP = 0xB6;

	/**
	 * Reads bits most-significant first from the byte range given in the constructor. Positions
	 * are counted in bits.
	 */
	private static class Bits
	{
		byte[] data;
		int pos;
		int end;

		Bits(byte[] data, int offset, int end)
		{
			this.data = data;
			this.pos = offset * 8;
			this.end = end * 8;
		}

		int get(int n)
		{
			int v = 0;
			for (int i = 0; i < n; i++)
			{
				// Running past the end throws instead of returning zeros. decodeConfigBytes
				// catches this, so fields read before the end stay set.
				if (pos >= end)
					throw new IndexOutOfBoundsException("end of config");
				// Picks bit (7 - pos % 8) of byte pos / 8. For example, pos 10 reads byte 1 with
				// mask 0x20.
				v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
				pos++;
			}
			return v;
		}
	}

	/**
	 * Everything before the first GOV or VOP start code, when it holds a VOL header.
	 */
	public static byte[] extractCodecBytes(RTPPacket packet)
	{
		byte[] data = packet.toArray();
		if (data == null)
			return null;
		int start = -1;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		boolean hasVOL = false;
		while (pos >= 0)
		{
			// The code value sits three bytes after the position findStartCode returns.
			int code = data[pos + 3] & 0xff;
			if (code == START_GOV || code == START_VOP)
				break;
			if (start < 0)
				start = pos;
			// Codes 0x20 to 0x2F are video_object_layer start codes. Without one of them there is
			// no config to return.
			if (code >= 0x20 && code <= 0x2F)
				hasVOL = true;
			pos = MPEG2Utils.findStartCode(data, pos + 4, data.length);
		}
		if (start < 0 || !hasVOL)
			return null;
		// If no GOV or VOP follows, the config runs to the end of the packet.
		int end = pos < 0 ? data.length : pos;
		byte[] ret = new byte[end - start];
		System.arraycopy(data, start, ret, 0, ret.length);
		return ret;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int offset, int len)
	{
		int end = offset + len;
		MPEG4CodecConfigInfo info = null;
		int pos = MPEG2Utils.findStartCode(data, offset, end);
		while (pos >= 0)
		{
			int code = data[pos + 3] & 0xff;
			if (code == START_VOS && pos + 4 < end)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				info.profile_and_level_indication = data[pos + 4] & 0xff;
				// The high nibble is the profile and the low nibble the level. For example, 0xF5
				// gives profile 15, level 5.
				info.profile = (info.profile_and_level_indication >> 4) & 0x0f;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2F)
			{
				if (info == null)
					info = new MPEG4CodecConfigInfo();
				// A truncated VOL stops decoding without an error, and fields already read are
				// kept.
				try
				{
					decodeVOL(new Bits(data, pos + 4, end), info);
				}
				catch (Exception e)
				{
				}
				// Only the first VOL is decoded.
				break;
			}
			pos = MPEG2Utils.findStartCode(data, pos + 4, end);
		}
		return info;
	}

	private static void decodeVOL(Bits b, MPEG4CodecConfigInfo info)
	{
		b.get(1); // random_accessible_vol
		info.vo_type = b.get(8);
		if (b.get(1) == 1) // is_object_layer_identifier
		{
			info.vo_ver_id = b.get(4);
			b.get(3);
		}
		info.aspect_ratio_info = b.get(4);
		// Indexed by aspect_ratio_info. Value 15 reads the ratio explicitly, and values 6 to 14
		// leave num and den unchanged.
		int[][] pars = {{1, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = b.get(8);
			info.aspect_ratio_info_den = b.get(8);
		}
		else if (info.aspect_ratio_info < pars.length)
		{
			info.aspect_ratio_info_num = pars[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = pars[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = b.get(1);
		if (info.vol_control_parameters == 1)
		{
			b.get(3); // chroma_format, low_delay
			if (b.get(1) == 1) // vbv_parameters
			{
				b.get(15); b.get(1); b.get(15); b.get(1); b.get(15); b.get(1);
				b.get(3); b.get(11); b.get(1); b.get(15); b.get(1);
			}
		}
		info.shape = b.get(2);
		b.get(1); // marker
		info.time_base_den = b.get(16);
		b.get(1); // marker
		// This is the width of vop_time_increment: the smallest n of at least 1 with 2^n >=
		// time_base_den. For example, 30000 gives 15.
		int bits = 1;
		while ((1 << bits) < info.time_base_den)
			bits++;
		info.fixed_vop_rate = b.get(1);
		if (info.fixed_vop_rate == 1)
			info.time_base_num = b.get(bits);
		// Size and interlace are read only for shape 0 (rectangular). Otherwise the frame size
		// keeps its previous values.
		if (info.shape == 0)
		{
			b.get(1);
			info.frameWidth = b.get(13);
			b.get(1);
			info.frameHeight = b.get(13);
			b.get(1);
			info.progressive_frame = b.get(1) == 1 ? 0 : 1;
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Width is scaled by the pixel aspect ratio. For example, 720 * 12 / 11 = 785 after
		// integer division.
		if (info.aspect_ratio_info_den > 0 && info.aspect_ratio_info_num != info.aspect_ratio_info_den)
			info.displayWidth = info.frameWidth * info.aspect_ratio_info_num / info.aspect_ratio_info_den;
		// The frame rate is known only with a fixed VOP rate. For example, 30000 / 1001 is about
		// 29.97.
		if (info.time_base_num > 0)
			info.frameRate = (double)info.time_base_den / info.time_base_num;
	}

	/**
	 * Sets the frame type from the first VOP: 1 for I, 2 for P and S, 3 for B; false when the packet
	 * holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket packet, byte[] codecConfig)
	{
		byte[] data = packet.toArray();
		if (data == null)
			return false;
		int pos = MPEG2Utils.findStartCode(data, 0, data.length);
		while (pos >= 0)
		{
			if ((data[pos + 3] & 0xff) == START_VOP && pos + 4 < data.length)
			{
				// These are the top two bits after the VOP start code: 0 I, 1 P, 2 B, 3 S. P and S
				// both map to 2.
				int codingType = (data[pos + 4] & 0xc0) >> 6;
				packet.setFrameType(codingType == 0 ? 1 : codingType == 2 ? 3 : 2);
				return true;
			}
			pos = MPEG2Utils.findStartCode(data, pos + 4, data.length);
		}
		return false;
	}
}
