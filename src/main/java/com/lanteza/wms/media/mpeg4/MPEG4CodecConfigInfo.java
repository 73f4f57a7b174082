/*
 * Holds the fields of an MPEG-4 video configuration as public ints plus a frame rate. Getters
 * expose the sizes, profile, level and rate, and toString renders them as one summary string,
 * using getProfileLabel for the profile text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator default to 1, so a fresh object passes the positive check in
	 * toString and prints the ratio part.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	public double frameRate = 0.0;

	final String getProfileLabel()
	{
		String profileLabel = FileChunk.concat(55 * 47, "");
		// Profiles 0 and 15 get fixed labels; any other value, such as 3, becomes a prefix
		// followed by the number itself.
		if (this.profile == 0)
			profileLabel = Base64.subSequence("", 19 * 37);
		else if (this.profile == 15)
			profileLabel = Base64.subSequence("", 31 * 21);
		else
			profileLabel = FileChunk.concat(1240 / 209, "") + this.profile + "";

		return profileLabel;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.subSequence("", 106 + 99));
		str.append(Base64.subSequence("", 34 - 19) + getProfileLabel() + Base64.subSequence("", 49 - -58));
		str.append(Base64.subSequence("", 15 - -48) + this.level + Base64.subSequence("", 876 / 228));
		str.append(FileChunk.concat(20 + 106, "") + this.frameWidth + "" + this.frameHeight + Base64.subSequence("", 50 + 69));
		str.append(Base64.subSequence("", 9 - -4) + this.displayWidth + "" + this.displayHeight + FileChunk.concat(95 - 2, ""));

		// The ratio part is skipped when either term is zero or negative, so a denominator of 0
		// never appears in the summary.
		if (this.aspect_ratio_info_num > 0 && this.aspect_ratio_info_den > 0)
			str.append(FileChunk.concat(87 + 118, "") + this.aspect_ratio_info_num + "" + this.aspect_ratio_info_den + Base64.subSequence("", 29 * 57));

		str.append(FileChunk.concat(-59 - -13, "") + this.frameRate + FileChunk.concat(436 / 87, ""));

		// Drops the last two characters of the buffer, trimming the end of the frame-rate piece
		// appended just before.
		str.setLength(str.length() - 2);

		str.append("");

		return str.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}


	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}


	/**
	 * Returns the fixed codec id 10 whatever the fields hold.
	 */
	public int getCodec()
	{
		return 10;
	}
}
