package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class SIPRequestAdapterTest
{
	// data that arrives while a deferred request waits is read once when the request's replay ends it
	@Test
	public void dataAfterDeferredRequestReadOnce() throws Exception
	{
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		final int packets[] = new int[1];
		info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
		{
			public void handleMessage(SocketAddress address, byte[] data, int offset, int length)
			{
				packets[0]++;
			}
		});
		RtmpRequestMessage message = new RtmpRequestMessage(info, "vhost", RtmpSessionInfo.PROTOCOL_SIP, false);
		// this request's replay meets no virtual host here, so it ends without being deferred again
		info.setPendingRequest(message.clone("OPTIONS sip:a@b SIP/2.0\r\n\r\n".getBytes("US-ASCII"), 0, 27));
		message.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		SIPRequestAdapter.service(null, message, new RtmpResponseMessage("vhost"));
		assertEquals(1, packets[0]);
	}
}
