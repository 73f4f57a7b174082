/*
 * Base for video depacketizers. sendPacket checks RTCP time sync for a finished frame's timecode,
 * converts that timecode and writes the packet to the track. For codec id 7, when the subclass
 * reports no config, it tries to build one from the packet's parameter sets and store it on the
 * track. Before the first packet it writes, it may write the subclass's config at the same time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase {

	/**
	 * Cleared after the first written packet, so the config write below happens once per instance.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * Default hooks report no codec config; subclasses may override them.
	 */
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean frameReset)
	{
		try
		{

			int timescale = rtpTrack.getTimescale();

			boolean isCodecConfig = isCodecConfig(rtpTrack);

			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

			// For codec 7 without config, a config built from the packet's SPS and PPS is stored
			// on the track and unblocks writing below.
			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(rtpTrack);

				if (codecConfigInfo != null)
				{
					byte profileLevelIdBytes[] = rtpTrack.getProfileLevelIdBytes();

					byte data[] = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);

					rtpTrack.setCodecConfig(data);

					isCodecConfig = true;
				}
			}

			// When sync is not ready, only the missing-RTCP warning runs and the packet is not
			// written.
			if (isTimeSyncReady == true)
			{
			}
			else if (isTimeSyncReady == false)
			{
				checkRTCPMissingWarning();
			}

			if (isTimeSyncReady == true)
			{
				// Codec 7 frames are held back until a config exists; other codecs pass straight
				// through.
				if (packet.getCodec() != 7 || isCodecConfig == true)
				{
					long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

					// With the base hook returning null, no config is written unless a subclass
					// overrides getCodecConfig.
					if (isFirstPacket)
					{
						if (packet.getCodec() == 7)
						{
							// check to see if codec config is available and writeit to stream
							byte data[] = getCodecConfig(rtpTrack);
							if (debugLog)
								WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.concat(33 - 16,"")+(data == null ? Base64.subSequence("",106 + 92) : DebugUtils.formatBytes(data)));
							if (data != null)
								RTPUtils.writeCodecConfig(rtpTrack, adjTimecode, data);
						}
						isFirstPacket = false;
					}

					if (debugLog)
						packet.setDebugLog(true);

					packet.write(rtpTrack, adjTimecode, frameReset);
				}
			}

		}
		catch (Exception ex)
		{
			// Any exception is logged and printed, and the packet is not written.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.concat(90 + 22,"")+ex.toString());
			ex.printStackTrace();
		}
	}

}
