package com.lanteza.wms.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTSPRequestAdapterTest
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
		RtmpRequestMessage message = new RtmpRequestMessage(info, "vhost", RtmpSessionInfo.PROTOCOL_RTSP, false);
		// this request's replay meets no virtual host here, so it ends without being deferred again
		info.setPendingRequest(message.clone("OPTIONS * RTSP/1.0\r\n\r\n".getBytes("US-ASCII"), 0, 22));
		message.setBody(ByteBuffer.wrap(new byte[] {'$', 0, 0, 2, 1, 2}));
		RTSPRequestAdapter.service(null, message, new RtmpResponseMessage("vhost"));
		assertEquals(1, packets[0]);
	}

	// an ANNOUNCE whose stream cannot be made (here its URL, read under a hidden header name, is not found) is
	// answered with an error
	@Test
	public void announceWhoseStreamFailsIsAnsweredWithAnError() throws Exception
	{
		RtmpRequestMessage message = new RtmpRequestMessage(new RtmpSessionInfo(false, "127.0.0.1"), "vhost", RtmpSessionInfo.PROTOCOL_RTSP, false);
		message.setVHost(new VHost("_defaultVHost_"));
		byte[] bytes = "ANNOUNCE rtsp://127.0.0.1/live/s RTSP/1.0\r\nCSeq: 1\r\n\r\nv=0\r\nm=video 0 RTP/AVP 96\r\n".getBytes("US-ASCII");
		RTSPResponseMessages responses = new RTSPResponseMessages(new RtmpResponseMessage("vhost"));
		RTSPCore.announce(new RTPSession("1"), new RTSPRequestMessage(message, bytes, 0, bytes.length), responses);
		assertEquals(1, responses.getMessageCount());
		assertTrue(responses.toString().contains(" 500 "));
	}
}
