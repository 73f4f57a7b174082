package com.lanteza.wms.mediacaster;

public class MediaCasterMessage
{
	private byte[] message = null;

	/**
	 * Stores the array as passed, so later changes to it show here.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
