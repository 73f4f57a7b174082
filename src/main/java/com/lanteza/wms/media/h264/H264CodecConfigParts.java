package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameter sets of an H.264 decoder configuration record.
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * profile-level-id as SDP names it: profile, constraint flags and level of the SPS in hex.
	 */
	public String getProfileLevelIdStr()
	{
		// Reads bytes 1 to 3, after the NAL header byte. For example, an SPS starting 67 64 00 1f
		// gives "64001f".
		if (sps == null || sps.length < 4)
			return null;
		return String.format("%02x%02x%02x", sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
	}

	/**
	 * sprop-parameter-sets as SDP names it: the Base64 SPS and PPSs separated by commas.
	 */
	public String getSpropParameterSetsStr()
	{
		if (sps == null)
			return null;
		StringBuffer sb = new StringBuffer(Base64.encodeBytes(sps));
		// PPSs follow in list order. With no SPS the result is null, even when PPSs exist.
		for (byte[] pps : ppss)
			sb.append("," + Base64.encodeBytes(pps));
		return sb.toString();
	}
}
