package com.lanteza.wms.request;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// the HMAC contexts that one handshake uses; pooled by RequestConnectHandshakeCryptoSingleton
public class RequestConnectHandshakeCrypto
{
	/**
	 * A Mac is not thread safe, so each handshake takes its own set from the pool.
	 */
	public Mac mac2;
	public Mac clientMac1;
	public Mac serverMac1;
	public SecretKeySpec clientKey1;
	public SecretKeySpec serverKey1;

	public RequestConnectHandshakeCrypto() throws Exception
	{
		mac2 = Mac.getInstance("HmacSHA256");
		clientMac1 = Mac.getInstance("HmacSHA256");
		serverMac1 = Mac.getInstance("HmacSHA256");
		// Each key stays null while its static key in RequestConnectHandshake is unset; the keys
		// are read only here.
		if (RequestConnectHandshake.clientHandshakeResponseKey != null)
			clientKey1 = new SecretKeySpec(RequestConnectHandshake.clientHandshakeResponseKey, "HmacSHA256");
		if (RequestConnectHandshake.serverHandshakeResponseKey != null)
			serverKey1 = new SecretKeySpec(RequestConnectHandshake.serverHandshakeResponseKey, "HmacSHA256");
	}
}
