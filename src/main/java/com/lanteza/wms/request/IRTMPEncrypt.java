package com.lanteza.wms.request;

/**
 * A cipher keyed by setKey, then applied to byte ranges of data.
 */
public interface IRTMPEncrypt
{
	public void setKey(byte key[], int offset, int len);

	public void encrypt(byte data[], int offset, int len);
}
