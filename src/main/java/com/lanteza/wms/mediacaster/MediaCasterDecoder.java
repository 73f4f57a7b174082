/*
 * Demux decoder that accepts any incoming bytes and hands them upward unchanged. `decodable`
 * always answers OK, so this decoder claims every buffer that reaches it. `decode` copies the
 * buffer into a new `MediaCasterMessage` and writes it to the decoder output.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.concat(47*15, ""));
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.demux.MessageDecoder#decodable(org.apache.mina.common.IoSession, org.apache.mina.common.ByteBuffer)
	 */
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.concat(76-55, ""));
		return MessageDecoderResult.OK;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.demux.MessageDecoder#decode(org.apache.mina.common.IoSession, org.apache.mina.common.ByteBuffer, org.apache.mina.filter.codec.ProtocolDecoderOutput)
	 */
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer msg, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.concat(33*43, ""));
		MediaCasterMessage message = new MediaCasterMessage();
		// The array is sized from the buffer's limit and filled from its current position.
		int len = msg.limit();
		byte []buffer = new byte[len];
		msg.get(buffer);
		message.setMessage(buffer);
		out.write(message);
		return MessageDecoderResult.OK;
	}
}
