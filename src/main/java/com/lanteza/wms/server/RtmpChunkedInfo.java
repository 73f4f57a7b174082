/*
 * Walks HTTP-style chunked framing in a MINA buffer. Each chunk is a hex size line ending in CRLF,
 * followed by that many data bytes and a CRLF, and a size of zero ends the message. skipBytes
 * carries the part of a chunk still unread from one processBytes call to the next, so buffers must
 * be fed in order.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

public class RtmpChunkedInfo
{	
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;

	/**
	 * Counts chunk data plus its trailing CRLF still to pass over; e.g. the size line "1A" sets it
	 * to 26 + 2 = 28.
	 */
	public int skipBytes = 0;

	public int processBytes(ByteBuffer buffer, int position)
	{
		
		int readStatus = PROCESS_MSG_CONTINUE;
		int limit = buffer.limit();
		int curPos = position;
		int oldSkipBytes = skipBytes;


		while(curPos < limit)
		{
			if(skipBytes > 0)
			{
				int skippers = skipBytes;
				int canSkip = limit - curPos;


				if(skippers > canSkip)
					skippers = canSkip;
			
				skipBytes -= skippers;
				curPos += skippers;
			
			}
			
			// When the pending skip reaches past the buffer, the call returns CONTINUE and
			// skipBytes keeps the rest; e.g. 10 owed with 4 bytes available leaves 6.
			if(curPos >= limit)
				break;
			
			if(skipBytes > 0)
				continue;
			
			boolean foundNewMessage = false;
			// The scan stops one byte early so that buffer.get(i+1) stays inside the limit.
			for(int i = curPos; i < limit - 1; i++)
			{
				if(buffer.get(i+0) == 13 && buffer.get(i+1) == 10)
				{
					int chunkLength = 0;
					
					if(i > curPos)
					{
						String hexInt = "";
						byte[] hexBuff = new byte[i-curPos];
						for(int j = 0; j < hexBuff.length; j++)
							hexBuff[j] = buffer.get(curPos+j);
						
						try 
						{
							hexInt = new String(hexBuff);
							int ix = hexInt.indexOf("");
							if (ix > 0)
								hexInt = hexInt.substring(0, ix);
							chunkLength = Integer.parseInt(hexInt, 16);
						}
						catch (Exception e) 
						{
							chunkLength = -1;
							readStatus = PROCESS_MSG_PROBLEM;
							curPos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence("", -33 - 62)+hexInt);
							break;
						}
						if(chunkLength == 0)
						{
							readStatus = PROCESS_MSG_COMPLETE;
							for(int j = i+2; j < limit-1; j++)
							{
								if(buffer.get(j+0) == 13 && buffer.get(j+1) == 10)
								{
									curPos = j+2;
									i = j;
									foundNewMessage = true;
									break;
								}
							}
							// keep scanning after the terminating line
							continue;
						}
						else if(chunkLength < 0)
						{
							// A size line such as "-1" parses in base 16 to -1 and is reported as
							// a malformed size.
							readStatus = PROCESS_MSG_PROBLEM;
							curPos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence("", 53 * 57)+hexInt);
							break;
						}
					}
					else
					{
						// A CRLF right at curPos means an empty size line, which is reported as a
						// problem.
						readStatus = PROCESS_MSG_PROBLEM;
						curPos = i+2;
						WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.subSequence("", 53 - 6));
						break;	
					}
					skipBytes = chunkLength + 2;
					curPos = i+2;
					foundNewMessage = true;
					
					break;
				}
			}
			
			if(!foundNewMessage)
			{
				readStatus = PROCESS_MSG_NEEDDATA;
				break;
			}
			
			if(readStatus == PROCESS_MSG_COMPLETE || readStatus == PROCESS_MSG_PROBLEM)
				break;
			
		}
		
		// On NEEDDATA the bytes skipped during this call are undone, so the next call must start
		// again from the same position with more data.
		if(readStatus == PROCESS_MSG_NEEDDATA)
			skipBytes = oldSkipBytes; 

		return readStatus;
	}
}
