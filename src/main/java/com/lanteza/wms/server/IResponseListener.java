package com.lanteza.wms.server;

/**
 * Told when the writing of a response starts and when it stops.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage response);

	public void onResponseWriteStop(RtmpResponseMessage response);
}
