/*
 * Turns RtmpResponseMessage objects into HTTP-style bytes for an Apache MINA encoder chain. The
 * output is a status line, one line per header, an optional length line and a blank line, then the
 * body buffers. outputHeader writes that head into a buffer supplied by the caller. encode reads
 * the RtmpSessionInfo session attribute, which must be set before the first write. When that
 * session is marked SSL, encodeExpand copies head and body into one growing buffer; otherwise the
 * head buffer is put in front of the body buffer list and the list is merged.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Only RtmpResponseMessage is registered, so the demux encoder sends just that type here; the
	 * set is unmodifiable.
	 */
	private static final Set allowedMessageTypes;

	private static final byte[] crlfBytes = new byte[]{13, 10};

	static
	{
		Set set = new HashSet();
		set.add(RtmpResponseMessage.class);
		allowedMessageTypes = Collections.unmodifiableSet(set);
	}

	/**
	 * The return is the buffer position after writing, which equals the head length only when the
	 * buffer started at position zero; with a null buffer it writes into a private 1024-byte
	 * growing buffer, so only the size is useful; it returns 0 without writing when the response
	 * suppresses its header.
	 */
	public static int outputHeader(RtmpResponseMessage response, ByteBuffer buf)
	{
		if (buf == null)
		{
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}

		if (!response.isSendHeader())
			return 0;

		try
		{
			CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();

			buf.putString(response.getProtocolStr() + " ", ce);
			buf.putString("" + response.getResponseCode(), ce);
			buf.putString(" " + HTTPUtils.statusCodeToStr(response.getResponseCode()), ce);
			buf.put(crlfBytes);

			Iterator itr = response.getHeaders().entrySet().iterator();
			while (itr.hasNext())
			{
				Map.Entry hlist = (Map.Entry) itr.next();
				String key = (String) hlist.getKey();
				String value = (String) hlist.getValue();
				buf.putString(key, ce);
				buf.putString(FileChunk.concat(90 - 73, ""), ce);
				buf.putString(value, ce);
				buf.put(crlfBytes);
			}

			long len = 0;
			if (response.isSendBody())
				len = response.getBodyLength();
			boolean forceLength = false;
			long flen = response.getForcedContentLength();
			if (flen >= 0)
			{
				len = flen;
				forceLength = true;
			}
			// Without a forced value the length line is always written, even as 0 for a suppressed
			// body; a forced value is written only when positive. E.g. forced -1 with a 250-byte
			// body writes 250, forced 0 writes no line.
			if ((!forceLength && len >= 0) || (forceLength && len > 0))
			{
				buf.putString(Base64.subSequence("", 30 - 18), ce);
				buf.putString("" + len, ce);
				buf.put(crlfBytes);
			}
			// This blank line ends the head and is written even when the header map is empty.
			buf.put(crlfBytes);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return buf.position();
	}

	/**
	 * The buffer starts at body size plus 1024 so it rarely has to grow; body buffers are copied
	 * after the head in list order, and are skipped when isSendBody is false.
	 */
	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage) message;

		ByteBuffer buf = ByteBuffer.allocate(response.getContentLength() + 1024);
		buf.setAutoExpand(true);

		try
		{
			outputHeader(response, buf);

			if (response.isSendBody())
			{
				Iterator<ByteBuffer> itr = response.getBodyList().iterator();
				int rlen = 0;
				while (itr.hasNext())
				{
					ByteBuffer bbuf = itr.next();
					int len = buf.limit() - buf.position();
					buf.put(bbuf);
					rlen += len;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Flipping makes the written range readable from position zero before MINA takes it.
		buf.flip();
		out.write(buf);
	}

	/**
	 * A failure anywhere in the try block is printed and swallowed, so nothing is written for that
	 * message.
	 */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.concat(250 / 64, ""));
		if (rtmpSessionInfo.isSSL())
		{
			encodeExpand(session, message, out);
			return;
		}

		try
		{
			RtmpResponseMessage response = (RtmpResponseMessage) message;

			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);

			outputHeader(response, buf);
			// Expected output size is body length plus head length, e.g. a 300-byte head and a
			// 1000-byte body give 1300; it is only the initial capacity, since the buffer
			// auto-expands.
			int rlen = response.getContentLength() + buf.position();
			buf.flip();

			List<ByteBuffer> bodyList = response.getBodyList();

			// With the body suppressed the list is emptied first, so only the head (if any) goes
			// out.
			if (!response.isSendBody())
				bodyList.clear();

			// Index 0 puts the already flipped head ahead of every body buffer.
			if (response.isSendHeader())
				bodyList.add(0, buf);

			// The false argument asks MINA for a heap buffer rather than a direct one.
			ByteBuffer obuf = ByteBuffer.allocate(rlen, false);
			obuf.setAutoExpand(true);
			for(ByteBuffer bbuf : bodyList)
				obuf.put(bbuf);
			obuf.flip();
			out.write(obuf);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public Set getMessageTypes()
	{
		return allowedMessageTypes;
	}
}
