package com.lanteza.wms.drm.module.verimatrix;

/**
 * Answer of the Verimatrix key server: HTTP status, key bytes and where the key is served.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * Any 2xx status with a non-empty key; the default code 0 is never good.
	 */
	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
