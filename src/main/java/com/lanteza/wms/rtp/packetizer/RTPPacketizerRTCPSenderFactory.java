/*
 * Creates and initializes the RTCP sender for a packetizer. A class named in the application's RTP
 * properties is loaded by reflection; otherwise the default sender is used. Any failure returns
 * null, with a warning or error logged.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{

	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;

		try
		{
			WMSProperties props = appInstance.getRTPProperties();
			String rtcpSenderClassStr = props.getPropertyStr(Base64.subSequence("", 45 * 35), null);
			if (rtcpSenderClassStr != null)
			{
				try
				{
					// A class that cannot be loaded, instantiated or cast leaves rtcpSender null,
					// which triggers the warning below.
					Class rtcpSenderClass = Class.forName(rtcpSenderClassStr);
					if (rtcpSenderClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender)rtcpSenderClass.newInstance();
				}
				catch (Exception e)
				{
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();

			if (rtcpSender != null)
			{
				// The sender is bound to the application, session and packetizer before it is
				// returned.
				rtcpSender.init(appInstance, rtpSession, packetizer);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.concat(100 - 84, "") + rtcpSenderClassStr);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(FileChunk.concat(526 / 85, "") + e.toString());
		}

		return rtcpSender;
	}
}
