package com.lanteza.wms.client;

import com.lanteza.wms.rtp.model.RTPWriteListener;

// tracks how much of each response written to a client has gone out; the tracking is the RTSP sessions' own
public class ClientWriteListener extends RTPWriteListener
{
	public ClientWriteListener(Client client)
	{
		super(null);
	}
}
