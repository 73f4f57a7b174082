package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codec, byte[] config)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;
		switch (codec)
		{
			case 7:
				codecConfigInfo = H264Utils.decodeAVCC(config);
				break;
			case 8:
				codecConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(config, 0, config.length);
				break;
			case 10:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(config, 0, config.length);
				break;
			case 11:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(config, 0, config.length);
				break;
		}
		return codecConfigInfo;
	}
}
