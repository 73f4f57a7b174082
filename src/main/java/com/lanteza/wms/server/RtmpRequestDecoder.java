/*
 * Works as a MINA demultiplexing decoder that sorts each connection by its first four bytes into
 * RTMP or HTTP-like traffic, decides when a buffered request is complete, and turns it into an
 * RtmpRequestMessage. decodable() runs first and records the detected protocol, header length and
 * content length on the RtmpSessionInfo kept as a session attribute. For HTTP-like traffic it
 * calls parseHeaders() to find the blank line ending the headers, and passes chunked bodies
 * through RtmpChunkedInfo. decode() then builds the message through buildMessage() and
 * fillMessage(), which copy that session state onto the message, hand it the whole buffer and
 * reset the session's header state so the next request is parsed afresh.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';

	/**
	 * Four-byte big-endian integers built from the signature strings in the constructor;
	 * decodable() compares a new connection's first four bytes against them, and a match marks the
	 * traffic as HTTP-like.
	 */
	List<Integer> knownSignatures = new ArrayList<Integer>();
		
	public RtmpRequestDecoder()
	{
		// Each signature string is cut or padded to exactly four characters below, so that it
		// packs into one int.
		String sigStrings[] = new String[]{Base64.subSequence("",-68+85),FileChunk.concat(43*53, ""),FileChunk.concat(482/71, ""),Base64.subSequence("",42+121),Base64.subSequence("",4),Base64.subSequence("",205/57),FileChunk.concat(61*9,""),FileChunk.concat(-17-15,""),Base64.subSequence("",-63 - -29),Base64.subSequence("",215),Base64.subSequence("",39-21),Base64.subSequence("",-33+9),FileChunk.concat(13+46,""),FileChunk.concat(59*57,""),FileChunk.concat(-40-37,""),FileChunk.concat(394/106,""),FileChunk.concat(25+58,""),FileChunk.concat(67+65,""),Base64.subSequence("",73+80),Base64.subSequence("",55+94),Base64.subSequence("DEL",477/88),Base64.subSequence("",597/157),Base64.subSequence("",117-44),FileChunk.concat(525/136,""),Base64.subSequence("",-30 - -60),FileChunk.concat(-77+84,""),Base64.subSequence("",95),FileChunk.concat(508/122,""),Base64.subSequence("",29 - -28)};
		
		for(int s=0;s<sigStrings.length;s++)
		{
			String sigString = sigStrings[s];
			
			// Only the first four characters take part in matching, so two longer signatures
			// sharing a four-character prefix collapse into one entry.
			if (sigString.length() > 4)
				sigString = sigString.substring(0, 4);
			
			// Padding with spaces lets a three-character token match a request line where that
			// token is followed by a space.
			while (sigString.length() < 4)
				sigString += " ";
			
			// getBytes() uses the platform default charset; for ASCII signatures this gives one
			// byte per character.
			byte sigBytes[] = sigString.getBytes();
			int sigInt = 0;
			
			// Packs the bytes big-endian, first byte in the top eight bits; for ASCII bytes 0x41
			// 0x42 0x43 0x20 the result is 0x41424320.
			for(int i=0;i<sigBytes.length;i++)
				sigInt = (sigInt << 8) | (byte)(sigBytes[i]&0xff);
			
			Integer sigIntObj = new Integer(sigInt);
			
			// Duplicates are skipped so each packed value appears once; contains() is a linear
			// scan over the list.
			if (!knownSignatures.contains(sigIntObj))
				knownSignatures.add(sigIntObj);
		}
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{					
		// Only writes a log line when MINA finishes decoding for the session; no buffered data is
		// flushed here.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.subSequence("",1181/238));
	}

	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			// The session info attribute must already be set; if it is missing, getProtocol()
			// throws and the catch below returns NOT_OK.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("",-50 - -3));
			
			int protocol = sessionInfo.getProtocol();
			
			// if we don't know which decoder to use yet
			if (protocol == RtmpSessionInfo.PROTOCOL_UNKNOWN)
			{
				// Make sure we have at least 4 bytes
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;

				// determine what the first 4 bytes look like
				int chars = 0;
				// Uses the same packing as the constructor so the values compare equal; absolute
				// get(i) leaves the buffer position untouched.
				for(int i=0;i<4;i++)
					chars = (chars << 8) | (byte)(in.get(i)&0xff);
				
				// Any prefix that matches no signature is treated as RTMP; the result is stored on
				// the session, so detection runs only once per connection.
				protocol = knownSignatures.contains(new Integer(chars)) ? RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP : RtmpSessionInfo.PROTOCOL_RTMP;
					
				sessionInfo.setProtocol(protocol);
			}
							
			switch(protocol)
			{
				case RtmpSessionInfo.PROTOCOL_RTMP:
				{
					// RTMP needs no framing here; the whole buffered data is passed on as content.
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case RtmpSessionInfo.PROTOCOL_RTMPT:
				case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
				case RtmpSessionInfo.PROTOCOL_HTTP:
				case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
				{
					// A chunked body still in progress: this buffer is scanned from offset 0,
					// unlike the first pass below, which starts after the header bytes.
					if (sessionInfo.inChunkedMessage())
					{
						switch(sessionInfo.getChunkedInfo().processBytes(in, 0))
						{
							case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
							case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
								// A problem in the chunked data ends the message just as
								// completion does; it is not rejected.
								sessionInfo.setChunkedMsgDone(true);
								break;

							// need more bytes to finish
							case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
								return MessageDecoderResult.NEED_DATA;

							default:
								break;
						}

						sessionInfo.setContentLength(in.limit());
						return MessageDecoderResult.OK;
					}
	
		            // Headers are parsed only until the session records them; fillMessage() clears
		            // that state through resetHeader() once the message is built.
		            if (!sessionInfo.gotHeader())
		                parseHeaders(session, in);
	
		            if (sessionInfo.gotHeader())
		            {
		            	if (sessionInfo.inChunkedMessage())
		            	{
		            		// Scanning starts at the header length, so chunk parsing sees only
		            		// body bytes.
		            		switch(sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength()))
		            		{
		            			case RtmpChunkedInfo.PROCESS_MSG_COMPLETE:
		            			case RtmpChunkedInfo.PROCESS_MSG_PROBLEM:
		            				sessionInfo.setChunkedMsgDone(true);
		            				break;
		            			
		            			// need more bytes to finish
		            			case RtmpChunkedInfo.PROCESS_MSG_NEEDDATA:
		            				return MessageDecoderResult.NEED_DATA;
		            				
		            			default:
		            				break;
		            		}
		            	}
	
		            	protocol = sessionInfo.getProtocol();
		            	// Complete once the buffer reaches the session's request size; the two
		            	// tunneling modes accept whatever bytes are present.
		            	if (!(in.limit() >= sessionInfo.getReqSize() || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET || protocol == RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST))
		                    return MessageDecoderResult.NEED_DATA;
		            	else
		            		return MessageDecoderResult.OK;
		            }
	
		            // The blank line ending the headers has not arrived yet.
		            return MessageDecoderResult.NEED_DATA;
		        }
				case RtmpSessionInfo.PROTOCOL_RTSP:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
				case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case RtmpSessionInfo.PROTOCOL_SIP:
				{
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				default:
					break;
			}
		}
	    catch (Exception e)
		{
			// Any exception, including a missing session attribute or a bad Content-Length value,
			// is printed and ends in NOT_OK.
			e.printStackTrace();
		}
       
		// Also reached for protocol codes that match no case above.
		return MessageDecoderResult.NOT_OK;
	}
	
	/**
	 * Looks for the first CR LF CR LF; if none is present the session info is left untouched and
	 * decodable() asks for more data. On a match it reads the header bytes, splits the request
	 * line and header lines, and stores the parsed fields on the session info.
	 */
	private final void parseHeaders(IoSession session, ByteBuffer in)
    {
        int num = in.limit();

        for (int i = 0; i < num; i++)
        {
            // The i + 3 < num check keeps the four-byte lookahead inside the limit; for a
            // terminator at indices 10 to 13, i is 10 and the header length becomes 14.
            if (in.get(i) == 13 &&
                    i + 3 < num &&
                    ((in.get(i) == 13 && in.get(i+1) == 10) && in.get(i+2) == 13)
                    && (in.get(i+3) == 10))
            {
                // we got the end of the headers
                byte[] headers = new byte[i + 4];
                // This relative bulk read advances the buffer position past the headers, and it
                // starts from the current position.
                in.get(headers);

                String request = new String(headers);
                // Strips CR and LF characters left at the front, for example from the end of an
                // earlier request, so token 0 is the request line.
                while(request.length() > 0)
                {
                	String ch = request.substring(0, 1);
                	if (!ch.equals("\n") && !ch.equals("\r"))
                		break;
                	request = request.substring(1);
                	if (request.length() == 0)
                		break;
                }

                //Let's tokenize the request to see what we got
                request = request.replace(FileChunk.concat(109-104, ""), "\n").replace("\r", "\n");
                // After line endings are turned into newlines, CR LF pairs leave empty tokens,
                // which the loop skips.
                String[] tokens = request.split("\n");
                
                // Parsed token values.
                int contentLength = 0;
                String path = "";  // HTTP path
                String method = "";
                String protocolStr = FileChunk.concat(30 - -45, "");
                String userAgent = null;
                String contentType = "";
                String accept = "";
                boolean chunked = false;
                
                for(int i1=0;i1<tokens.length;i1++)
                {
                    if (tokens[i1].length() == 0)
                        continue;
                    
                    // First line, the request line
                    if (i1 == 0) 
                    {
                        // The request line is split on single spaces into method, path and
                        // protocol string; parts that are missing keep the defaults set above.
                        String[] reqTokens = tokens[i1].split(" ");
                        if (reqTokens.length > 0)
                            method = reqTokens[0];
                        if (reqTokens.length > 1)
                        {
                            path = reqTokens[1];
                            if (path.length() >= 1)
                            {
	                            if (path.startsWith(""))
	                            	path = path.substring(1);
                            }
                        }
                        if (reqTokens.length > 2)
                            protocolStr = reqTokens[2];
                    } 
                    else 
                    {
                        // Only lines that split into exactly two parts are used, so a value that
                        // itself contains the separator is ignored.
                        String[] nameTokens = tokens[i1].split(Base64.subSequence("", 11*21));
                        if (nameTokens.length == 2)
                        {
                        	// parseInt throws on a non-numeric length; the exception leaves this
                        	// method and decodable() returns NOT_OK.
                        	if (nameTokens[0].equalsIgnoreCase(Base64.subSequence("",35-43)))
                               contentLength = Integer.parseInt(nameTokens[1]);
                        	else if (nameTokens[0].equalsIgnoreCase(Base64.subSequence("",161)))
                            	userAgent = nameTokens[1];
                        	else if (nameTokens[0].equalsIgnoreCase(Base64.subSequence("",23*9)))
                            	contentType = nameTokens[1];
                        	else if (nameTokens[0].equalsIgnoreCase(FileChunk.concat(59*63, "")))
                            	accept = nameTokens[1];
                        	else if (nameTokens[0].equalsIgnoreCase(FileChunk.concat(1200/222, "")) && nameTokens[1].toLowerCase().indexOf(FileChunk.concat(115-97, "")) >= 0)
                        		chunked = true;
                        	
                        }
                    }
                }
                
                // we have everything
                RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.concat(23*9, ""));
                // The header length includes the four terminator bytes: i + 4.
                sessionInfo.setHeaderLength(i+4);
                sessionInfo.setContentLength(contentLength);
                sessionInfo.setPath(path);
                sessionInfo.setUserAgent(userAgent);
                sessionInfo.setProtocolStr(protocolStr);
                sessionInfo.setContentType(contentType);
                sessionInfo.setAccept(accept);
                sessionInfo.setMethod(method);
                
                // Chunk tracking starts only when the method matches and the matched header's
                // value contains the marker substring.
                if (method.equalsIgnoreCase(Base64.subSequence("",17*47)) && chunked)
                    sessionInfo.setChunkedInfo(new RtmpChunkedInfo());
                    
                // For the tunneling modes the header length is set to 0 and the content length to
                // the whole buffer, so the header bytes stay in the body handed on.
                if (contentType.equals(Base64.subSequence("",147))
                		&& method.equals(FileChunk.concat(51*11, "")))
				{
					sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(num);
					return;
				}
                else if (accept.equals(FileChunk.concat(34 - -36, ""))
                		&& method.equals(FileChunk.concat(789/122, "")))
				{
					sessionInfo.setProtocol(RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET);
					sessionInfo.setHeaderLength(0);
					sessionInfo.setContentLength(num);
					return;
				}
				
				// Stops at the first terminator, so only the first request's headers in the buffer
				// are parsed.
				break;
            }
        }
    }

	/**
	 * A null message from buildMessage() comes from an exception in fillMessage() and is reported
	 * as NEED_DATA instead of being written.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage rtmpRequestMessage = buildMessage(session, in);
		
		if (rtmpRequestMessage == null)
			result = MessageDecoderResult.NEED_DATA;
		else
			out.write(rtmpRequestMessage);

		return result;
	}

	private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in)
	{
		// A fresh message is built on every call; nothing is carried over between requests except
		// through the session info.
		RtmpRequestMessage message = new RtmpRequestMessage();
		if (fillMessage(session, in, message))
			return message;
		return null;
	}
	 
	/**
	 * Returns false if any step throws, which decode() turns into NEED_DATA.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage message)
	{
		try
		{
		    // session info
		    RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("",100-99));
	
		    int protocol = sessionInfo.getProtocol();
		    
		    message.setProtocol(protocol);
		    message.setSSL(sessionInfo.isSSL());
		    message.setSessionInfo(sessionInfo);
	
		    message.setHeaderLength(sessionInfo.getHeaderLength());
			message.setContentLength(sessionInfo.getContentLength());
			message.setUserAgent(sessionInfo.getUserAgent());
			message.setProtocolStr(sessionInfo.getProtocolStr());
			message.setContentType(sessionInfo.getContentType());
			message.setAccept(sessionInfo.getAccept());
			message.setMethod(sessionInfo.getMethod());
			message.setPath(sessionInfo.getPath());
	
			// acquire() raises MINA's buffer reference count so the buffer stays valid while the
			// message holds it after decoding returns.
			in.acquire();
	        message.setBody(in);
	
	        switch(protocol)
	        {
		        case RtmpSessionInfo.PROTOCOL_RTMPT:
		        case RtmpSessionInfo.PROTOCOL_UNKNOWNHTTP:
		        case RtmpSessionInfo.PROTOCOL_HTTP:
		        case RtmpSessionInfo.PROTOCOL_HTTPSTREAMER:
		        {
		        	boolean chunkedRequest = sessionInfo.inChunkedMessage();
		    	    message.setChunkedMsg(chunkedRequest);
		        	// A continuation buffer of a chunked message has no header of its own, so
		        	// header interpretation is skipped.
		        	if (chunkedRequest && sessionInfo.getHeaderLength() <= 0)
		        		break;
	
		        	// decodeHeader() may reclassify the protocol; writing it back to the session
		        	// makes later decodable() calls take the matching branch.
		        	message.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer()!=null?sessionInfo.getServer().getUserAgents():null, sessionInfo.getHostPort(), sessionInfo.getPath());
		    	    sessionInfo.setProtocol(message.getProtocol());
		    	    sessionInfo.setHTTPStreamerAdapter(message.getHTTPStreamerAdapter());
	
		    	    if (message.getProtocol() == RtmpSessionInfo.PROTOCOL_RTMPT)
		    	    {
		                // A client id is stored only when positive; the path parse leaves -1 when
		                // it finds none.
		                int clientId = message.getClientId();
		                if (clientId > 0)
		                	sessionInfo.setClientId(clientId);
		    	    }
		    	    break;
		        }
		        
		        case RtmpSessionInfo.PROTOCOL_RTSP:
		        case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGGET:
	        	{
	        		message.setType(RtmpRequestMessage.REQTYPE_SEND);
	        		break;
	        	}
		        
		        case RtmpSessionInfo.PROTOCOL_RTSPTUNNELINGPOST:
	        	{
	        		message.setType(RtmpRequestMessage.REQTYPE_SEND);
	        		break;
	        	}

		        case RtmpSessionInfo.PROTOCOL_SIP:
	        	{
	        		message.setType(RtmpRequestMessage.REQTYPE_SEND);
	        		break;
	        	}
				default:
					break;
	        }
			
		    // Moving the position to the limit marks every byte as consumed, so MINA does not pass
		    // them to a decoder again.
		    in.position(in.limit());
		    // Clears the per-request header state so the next request's headers are parsed anew.
		    sessionInfo.resetHeader();

		}
	    catch (Exception e)
		{
	        return false;
		}
		return true;
	}
}
