package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

public class CommandInterfaceRequestDecoderTest
{
	// two requests in one buffer: the second is read from where the first ended, as the codec hands it on, and both are taken whole
	@Test
	public void secondRequestInBufferDecodesWhole() throws Exception
	{
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap("GET /first HTTP/1.0\r\n\r\nGET /second/longer HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
		final List<CommandInterfaceRequestMessage> messages = new ArrayList<CommandInterfaceRequestMessage>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add((CommandInterfaceRequestMessage)message);
			}

			public void flush()
			{
			}
		};
		while (in.hasRemaining() && decoder.decodable(null, in) == MessageDecoderResult.OK)
		{
			int position = in.position();
			decoder.decode(null, in, out);
			if (in.position() == position)
				break;
		}

		assertEquals(2, messages.size());
		assertEquals(0, in.remaining());
	}
}
