/*
 * Frames raw bytes into CommandInterfaceRequestMessage objects for a MINA demux codec. decodable
 * scans for the CRLFCRLF that ends the header block and reads a length header to decide whether
 * the buffer holds a whole request. decode, which runs after decodable reports OK, scans again and
 * then consumes the header and body bytes, filling in the method, path, protocol, headers and
 * body. readHeaderLengths restores the buffer position so that both passes see the same bytes.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter 
{
	public static final int HEADERLENGTH_MAX = 1024*1024*2;
	public static final int CONTENTLENTH_MAX = 1024*1024*2;
	
	public CommandInterfaceRequestDecoder()
	{
	}
	
	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		// Together the two limits reject any buffer over 4194304 bytes (4 MiB).
		if (in.limit() > HEADERLENGTH_MAX+CONTENTLENTH_MAX)
			result = MessageDecoderResult.NOT_OK;
		else if (hasCompleteMessage(session, in))
			result = MessageDecoderResult.OK;
		
		return result;
	}

	/**
	 * Returns {headerLength, contentLength}, or null if no terminator is buffered yet.
	 * headerLength counts from the current position through the terminator, and contentLength is 0
	 * when the length header is absent.
	 */
	private final int[] readHeaderLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0;
		int contentLength = 0;
		int limit = in.limit();
		int position = in.position();
		try
		{
			for(int i=position; i<limit; i++)
			{
				if (in.get(i) == '\r')
				{
					if (((i+3) < limit) && (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n'))
					{
						//
						//	Calculate header size. / content length 
						//
						
						headerLength = i+4-position;
						
						byte[] inByteArray = new byte[headerLength];
						// The bulk get advances the position; the finally block resets it, so this
						// scan consumes nothing.
						in.get(inByteArray);
						String inStr = new String(inByteArray);
						
						//
						//	Remove leading \r and \n characters
						//
						while(inStr.length() > 0)
						{
							String c = inStr.substring(0, 1);
							if(c.equals("\n") || c.equals("\r"))
							{
								inStr = inStr.substring(1);
								if(inStr.length() == 0)
									break;
							}
							else
								break;
						}

						// Line endings are normalised to single \n before splitting.
						String[] lines = inStr.replace(Base64.subSequence("", 51 * 49), "\n").replace("\r", "\n").split("\n");

						for(int j=0; j<lines.length; j++)
						{
							if(lines[j].length() == 0)
								continue;
							
							if(j == 0)
							{
								lines[j].split(" ");
							}
							else
							{

								String[] pair = lines[j].split(Base64.subSequence("", -55 - -30));
								if(pair.length == 2)
								{
									// If parseInt throws, the exception is logged and the header
									// length already found is still returned, with contentLength
									// 0.
									if(pair[0].equalsIgnoreCase(FileChunk.concat(92 - 7, "")))
										contentLength = Integer.parseInt(pair[1]);
								}
							}
						}
						break;
					}
				}
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.concat(52 + 21, "")+e.toString());
		}
		finally
		{
			in.position(position);
		}
		
		int result[] = null;
		
		if (headerLength > 0)
		{
			result = new int[2];
			result[0] = headerLength;
			result[1] = contentLength;
		}
		
		return result;
	}

	private final boolean hasCompleteMessage(IoSession session, ByteBuffer in)
	{
		boolean result = false;
		
		int headers[] = readHeaderLengths(session, in); 
		if (headers != null)
		{
			int headerLength = headers[0];
			int contentLength = headers[1];
			int limit = in.limit();
			
			// Example: headerLength 44 and contentLength 10 need at least 54 bytes remaining from
			// the position.
			result = headerLength > 0 && (limit-in.position() >= headerLength+contentLength);
		}

		return result;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		// NEED_DATA is returned only when no header terminator is found.
		MessageDecoderResult result = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
		if (decodeRequest(session, in, message))
			out.write(message);
		else
			result = MessageDecoderResult.NEED_DATA;
		
		return result;
	}
	
	private final boolean decodeRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage message)
	{
		boolean result = false;
		
		int headers[] = readHeaderLengths(session, in);
		if (headers != null)
		{
			int headerLength = headers[0];
			int contentLength = headers[1];
			
			if (headerLength > 0)
			{
				message.setContentLength(contentLength);
				
				try
				{
					byte[] inHeaderArray = new byte[headerLength];
					in.get(inHeaderArray);
					String inStr = new String(inHeaderArray);

					// A body above CONTENTLENTH_MAX is not read, so the message carries no body
					// and those bytes stay in the buffer.
					if (contentLength > 0)
					{
						if (contentLength > CONTENTLENTH_MAX)
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.subSequence("", 962 / 141)+contentLength+FileChunk.concat(123 - 56, "")+CONTENTLENTH_MAX);
						else
						{
							byte[] inContentArray = new byte[contentLength];
							in.get(inContentArray);
							message.setBody(inContentArray);
						}
					}
					
					//
					//	Remove leading \r and \n characters
					//
					while(inStr.length() > 0)
					{
						String c = inStr.substring(0, 1);
						if(c.equals("\n") || c.equals("\r"))
						{
							inStr = inStr.substring(1);
							if(inStr.length() == 0)
								break;
						}
						else
							break;
					}

					String[] lines = inStr.replace(Base64.subSequence("", 57 + 18), "\n").replace("\r", "\n").split("\n");
					String uriStr = "";
					String method = "";
					// This default is used when the request line has fewer than three tokens.
					String protocol = Base64.subSequence("", 525 / 94);

					for(int i=0; i<lines.length; i++)
					{
						if(lines[i].length() == 0)
							continue;

						// Index 0 is the request line because leading CR and LF characters were
						// stripped; it splits on single spaces into method, path and protocol.
						if(i == 0)
						{
							String[] hdrVals = lines[i].split(" ");
							if (hdrVals.length > 0)
								method = hdrVals[0].trim();
							if (hdrVals.length > 1)
								uriStr = hdrVals[1].trim();
							if (hdrVals.length > 2)
								protocol = hdrVals[2].trim();
							
							message.setMethod(method);
							message.setPath(uriStr);
							message.setProtocolStr(protocol);
						}
						else
						{
							String[] pair = lines[i].split(FileChunk.concat(21 + 76, ""));
							if(pair.length == 2)
							{
								if(pair[0].equalsIgnoreCase(Base64.subSequence("", 10 - -2)))
									contentLength = Integer.parseInt(pair[1]);

								// Lines that do not split into exactly two parts are not stored as
								// headers.
								message.setHeader(pair[0].trim(), pair[1].trim());
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(FileChunk.concat(-20 - -23, "")+e.toString());
				}
				
				// Runs even if header parsing threw, so a partial message is still delivered and
				// the header bytes stay consumed.
				message.decodeMessage();
				result = true;
			}
		}
		
		return result;
	}
}
