/*
 * Picks a decoder for the configuration bytes by codec id and returns its parsed video settings; a
 * codec id with no case leaves the result null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.vhost.IVHost;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codec, byte[] config)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;
		switch (codec)
		{
			case IVHost.CODEC_VIDEO_H264:
				codecConfigInfo = H264Utils.decodeAVCC(config);
				break;
			case IVHost.CODEC_VIDEO_VP8:
				// Here and in the next two cases config.length is read, so a null config throws
				// NullPointerException.
				codecConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(config, 0, config.length);
				break;
			case IVHost.CODEC_VIDEO_MPEG4:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(config, 0, config.length);
				break;
			case IVHost.CODEC_VIDEO_MPEG2:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(config, 0, config.length);
				break;
		}
		return codecConfigInfo;
	}
}
