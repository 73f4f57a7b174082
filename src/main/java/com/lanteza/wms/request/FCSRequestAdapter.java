package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// answers the RTMPT /fcs/ requests: the server has no other identity to give, so the client keeps the address it used
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage rtmpRequestMessage, RtmpResponseMessage rtmpResponseMessage)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug("FCSRequestAdapter.service: " + rtmpRequestMessage.getFcsCommand());
		// Every /fcs/ command gets 404 whatever it asks; the command is only logged at debug
		// level.
		rtmpResponseMessage.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
