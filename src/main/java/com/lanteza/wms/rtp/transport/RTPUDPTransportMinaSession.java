/*
 * Wraps one MINA IoSession so RTP code can send byte ranges over it and count each send on the
 * linked RTPUDPHandler. init must be called first, since a null session makes write do nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.DefaultWriteFuture;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;

	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}

	@Override
	public void write(byte[] buf, int offset, int len, SocketAddress toAddress)
	{
		try
		{
			if(session != null)
			{
				// For a datagram session with an explicit target, the write request goes straight
				// into the filter chain carrying that destination, so the packet can go somewhere
				// other than the session's remote address.
				if(toAddress!=null && session.getTransportType() == TransportType.DATAGRAM)
				{
					session.getFilterChain().fireFilterWrite(session, new IoFilter.WriteRequest(ByteBuffer.wrap(buf, offset, len), new DefaultWriteFuture(session), toAddress));
				}
				else
				{
					session.write(ByteBuffer.wrap(buf, offset, len));
				}
				// The sent count rises only when the write call returned without throwing; it does
				// not confirm delivery.
				if (udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.concat(-12 + 27, "") + e.toString());
		}
	}
	
	
}
