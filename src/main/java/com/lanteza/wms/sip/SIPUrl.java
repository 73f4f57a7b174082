package com.lanteza.wms.sip;

import com.lanteza.wms.rtp.model.RTPUrl;

/**
 * A SIP request URI names the application, instance and stream the same way an RTSP URL does.
 */
public class SIPUrl extends RTPUrl
{
	/**
	 * Parsing is RTPUrl's; removeLast is passed on unchanged.
	 */
	public SIPUrl(String url, boolean removeLast)
	{
		super(url, removeLast);
	}
}
