/*
 * Builds one outgoing message and serializes it onto a stream as a chunked packet. Callers
 * construct it for a client, connection or stream, and fill the body through a create method,
 * addBody or a byte setter. They then call write, which picks the body source and AMF-encodes it
 * if needed. It writes a basic and message header whose form depends on the per-chunk-stream
 * AMFObj state, then splits the body into chunkSize pieces with a continuation header between
 * them. write records the sent header values in that AMFObj.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	/**
	 * write picks the body in this order: rawBytes is sent verbatim with no header or chunking,
	 * then messageBytes as an already-encoded body, then message, which is AMF-serialized at write
	 * time.
	 */
	private AMFDataList message = null;
	private byte[] messageBytes = null;

	private ByteBuffer rawBytes = null;
	private long timecode = 0;
	private int src = 0;
	private int type = IVHost.CONTENTTYPE_FUNCTION;
	/**
	 * retAMFNumber is the chunk stream ID put in the basic header; it defaults to 3 and is ignored
	 * by write whenever amfObject is set.
	 */
	private int retAMFNumber = 3;
	/**
	 * Read by ResponseFunctions.output, which stops draining its queue after a message that has
	 * this set.
	 */
	public boolean doBreak = false;

	private AMFObj amfObject = null;
	private IClient client = null;
	private INetConnection netConnection = null;
	
	private boolean forceAMF0 = false;
	
	public ResponseFunction(IClient client)
	{
		this.client = client;
	}
	
	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public ResponseFunction(INetConnection netConnection, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = this.amfObject.getId();
		this.netConnection = netConnection;
	}

	public ResponseFunction(IClient client, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = this.amfObject.getId();
		this.client = client;
	}
	
	/**
	 * The stream's client is preferred, and its net connection is used only when there is no
	 * client; if both are null, neither target is set.
	 */
	public ResponseFunction(IMediaStream stream, AMFObj amfObject)
	{
		this.doBreak = false;
		this.amfObject = amfObject;
		this.retAMFNumber = this.amfObject.getId();
		if(stream.getClient() != null)
			this.client = stream.getClient();
		else if(stream.getNetConnection() != null)
			this.netConnection = stream.getNetConnection();
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * The body becomes [function, id, empty item]. A create method replaces any earlier body, and
	 * requiresAMF0 may turn forceAMF0 on, but none of them turns it off.
	 */
	public void createDefaultMessage(String function, double id)
	{
		this.message = new AMFDataList();
		this.message.add(new AMFDataItem(function));
		this.message.add(new AMFDataItem(id));
		this.message.add(new AMFDataItem());
		
		if(requiresAMF0(function))
		{
			setForceAMF0(true);
		}
	}

	/**
	 * Same as createDefaultMessage but without the trailing empty item, so the first addBody lands
	 * at index 2.
	 */
	public void createConnectMessage(String function, double id)
	{
		this.message = new AMFDataList();
		this.message.add(new AMFDataItem(function));
		this.message.add(new AMFDataItem(id));	
		
		if(requiresAMF0(function))
		{
			setForceAMF0(true);
		}
	}
	
	public void createSeekMessage(String function)
	{
		this.message = new AMFDataList();
		this.message.add(new AMFDataItem(function));
		
		if(requiresAMF0(function))
		{
			setForceAMF0(true);
		}
	}

	public void createPlayStatusMessage(String function)
	{
		this.message = new AMFDataList();
		this.message.add(new AMFDataItem(function));
		
		if(requiresAMF0(function))
		{
			setForceAMF0(true);
		}
	}
	
	public void setMessageBytes(byte[] messageBytes)
	{
		this.messageBytes = messageBytes;
	}
	
	/**
	 * Takes the buffer's whole backing array, ignoring position and limit; a buffer without an
	 * accessible array makes array() throw.
	 */
	public void createBroadcastMessage(ByteBuffer messageBytes)
	{
		this.messageBytes = messageBytes.array();
	}
	
	/**
	 * Shared-object messages use chunk stream 4 (0x2+2) with source 0 and timecode 0; version 0
	 * selects the plain type and any other value the 3 variant.
	 */
	public void createSOMessage(byte[] messageBytes,int version)
	{
		this.messageBytes = messageBytes;
		this.src = 0;
		this.type = version==0?IVHost.CONTENTTYPE_SHAREDOBJECTS:IVHost.CONTENTTYPE_SHAREDOBJECTS3;
		this.timecode = 0;
	    this.retAMFNumber = 0x2+2;
	}

	public void createEnhancedSeekMessage(byte[] messageBytes,int clientId,int milliSeconds)
	{
		this.messageBytes = messageBytes;
		this.src = clientId;
		this.type = IVHost.CONTENTTYPE_VIDEO;
		this.timecode = milliSeconds;
	    this.retAMFNumber = 3;
	}

	/**
	 * Both body mutators need a prior create call; until then message is null and they throw
	 * NullPointerException.
	 */
	public void addBody(AMFData item)
	{
		this.message.add(item);
	}

	public void setBody(int index, AMFData item)
	{
		this.message.set(index, item);
	}
	
	/**
	 * This replaces rather than appends: the bytes become rawBytes, which write sends as-is and
	 * ahead of any other body.
	 */
	public void addBytes(byte[] bytes)
	{
		this.rawBytes = ByteBuffer.wrap(bytes);
	}
	
	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}
	
	
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	

	/**
	 * Resets the type of this message
	 * 
	 * @param type
	 *            the type of this message
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Gets the type of this message
	 * 
	 * @return the type of this message
	 */
	public int getType()
	{
		return type;
	}
	
	public int write(OutputStream os, int chunkSize)
	{
		return write(os, false, chunkSize);
	}
	
	/**
	 * 
	 * @param os
	 *            OutputStream to write to
	 * @param forceBigHeader
	 *            write the full header regardless of the chunk stream state
	 * @param chunkSize
	 *            maximum number of body bytes per chunk
	 * @return the number of bytes written
	 */
	public int write(OutputStream os, boolean forceBigHeader, int chunkSize)
	{
		
		int bytesWritten = 0;
		try
		{
			if(rawBytes != null)
			{
				byte[] b = rawBytes.array();
				os.write(b);
				bytesWritten += b.length;
			}
			else if(message != null || messageBytes != null)
			{
				AMFDataList tMessage = message;
				long ttimecode = timecode;
				// When amfObject is set, its id wins, so setRetAMFNumber has no effect on such a
				// message.
				int tretAMFNumber = (amfObject == null) ? retAMFNumber : amfObject.getId();
				int tsrc = src;
	
				int ttype = getType();
				
				byte[] bytes = null;
				int bytesLen = 0;
	
				if(messageBytes != null)
				{
					bytes = messageBytes;
					bytesLen = bytes.length;
				}
				else if(tMessage != null)
				{
					// Encoding comes from the first non-null of client, net connection and
					// amfObject; it stays 0 when forceAMF0 is set or none of them exists.
					int objectEncoding = 0;
					
					if(!isForceAMF0())
					{
						if(client != null)
							objectEncoding = client.getObjectEncoding();
						else if(netConnection != null)
							objectEncoding = netConnection.getObjectEncoding();
						else if(amfObject != null)
							objectEncoding = amfObject.getObjectEncoding();
					}
					
					byte[] header = null;
					AMFDataContextSerialize context = AMFData.createContextSerialize(0);
					// A positive encoding promotes only the plain function and shared-object types
					// to their 3 variants and passes a one-byte zero prefix to serialize.
					if(objectEncoding > 0)
					{
						if(ttype == IVHost.CONTENTTYPE_FUNCTION)
						{
							ttype = IVHost.CONTENTTYPE_FUNCTION3;
							header = new byte[1];
							header[0] = 0;	// force AMF0
							context.setTargetEncoding(objectEncoding);
						}
						else if(ttype == IVHost.CONTENTTYPE_SHAREDOBJECTS)
						{
							ttype = IVHost.CONTENTTYPE_SHAREDOBJECTS3;
							header = new byte[1];
							header[0] = 0;	// force AMF0
							context.setTargetEncoding(objectEncoding);
						}
					}
					
					bytes = tMessage.serialize(context,header);
					bytesLen = bytes.length;
				}
				
				// Layout: byte 0 is the basic header, bytes 1-3 the timecode and 4-6 the body
				// length (both 24-bit big-endian), byte 7 the type, and bytes 8-11 the source,
				// little-endian. The array is reused later as scratch for the extended timecode.
				byte[] header = new byte[1 + 2 + 1 + 1 + 4 + 1 + 2];
	
				int bodyLen = 0;
	
				if(amfObject != null)
				{
					// isNew is cleared right after it is read, so only the first message on a
					// fresh AMFObj, or a forced call, gets the full header from this flag.
					boolean newHeader = amfObject.isNew() | forceBigHeader;
					amfObject.setNew(false);
	
					int headerLen = 1;
					header[0] = (byte) (tretAMFNumber & 0xff);	// chunk stream ID			
	
					// Body size, type and timecode are always added after this, so headerLen ends
					// at 12 when the source changed or the header is new, and at 8 otherwise.
					if(newHeader || amfObject.getSrc() != tsrc)
					{
						header[8] = (byte) (tsrc & 0xff); // src
						header[9] = (byte) (((tsrc >> 8) & 0xff));
						header[10] = (byte) (((tsrc >> 16) & 0xff));
						header[11] = (byte) (((tsrc >> 24) & 0xff));
						amfObject.setSrc(tsrc);
						headerLen += 4;
						newHeader = true;
					}
	
					// body size and type are always written
					bodyLen = bytesLen;
					header[4] = (byte) ((bodyLen >> 16) & 0xff);	// body size
					header[5] = (byte) ((bodyLen >> 8) & 0xff);
					header[6] = (byte) (bodyLen & 0xff);
					header[7] = (byte) (ttype & 0xff); // type
					amfObject.setSize(bodyLen);
					amfObject.setType(ttype);
					headerLen += 4;
					newHeader = true;
	
					if(newHeader || (amfObject.getTimecode() != ttimecode))
					{
						// A timecode of 0xffffff (16777215) or more writes 0xffffff as a marker,
						// and the full four-byte value follows the header below.
						if(ttimecode >= 16777215)
						{
							header[1] = (byte) (0xff);
							header[2] = (byte) (0xff);
							header[3] = (byte) (0xff);
							amfObject.setTimecode(ttimecode);
							newHeader = true;
							headerLen += 3;
						}
						else
						{
							header[1] = (byte) ((ttimecode >> 16) & 0xff);
							header[2] = (byte) ((ttimecode >> 8) & 0xff);
							header[3] = (byte) (ttimecode & 0xff);
							amfObject.setTimecode(ttimecode);
							newHeader = true;
							headerLen += 3;
						}
					}
	
					if(AMFObj.AMFDEBUGHEADERSIZE)
					{
						String msg = FileChunk.concat(16 - 44, "")+headerLen;
						if(headerLen<=4)
							WMSLoggerFactory.getLogger(null).error(msg);
						else
							WMSLoggerFactory.getLogger(null).info(msg);
					}
	
					
					// IDs from 64 up need a longer basic header: ID minus 64 goes in one byte, or
					// in two bytes low-first when above 255, and the low bits of the first byte
					// are set to 0 or 1. For ID 400 with a 12-byte header, 336 = 0x150 gives 0x01,
					// 0x50, 0x01.
					if(tretAMFNumber >= 0x40)
					{
						int streamIdLen = 2;
						byte[] streamIdBytes = null;
						if(tretAMFNumber - 0x40 > 0xff)
							streamIdLen++;
	
						streamIdBytes = new byte[streamIdLen];
						int newStreamId = tretAMFNumber - 0x40;
						
						switch(headerLen)
						{
						case 12:
							streamIdBytes[0] = (byte) (0x00 + (streamIdLen-2));
							break;
						case 8:
							streamIdBytes[0] = (byte) (0x40 + (streamIdLen-2));
							break;
						case 4:
							streamIdBytes[0] = (byte) (0x80 + (streamIdLen-2));
							break;
						case 1:
							streamIdBytes[0] = (byte) (0xc0 + (streamIdLen-2));
							break;
						}
						streamIdBytes[1] = (byte) ((newStreamId) & 0xff);
						
						if(streamIdLen==3)
							streamIdBytes[2] = (byte) ((newStreamId>>8) & 0xff);
	
						os.write(streamIdBytes, 0, streamIdBytes.length);
						bytesWritten += streamIdBytes.length;
	
						os.write(header, 1, headerLen - 1);
						bytesWritten += headerLen - 1;
					}
					else
					{
						// The top two bits of byte 0 select the header form: 0x00 for 12 bytes,
						// 0x40 for 8, 0x80 for 4 and 0xc0 for 1. For example, ID 3 with an 8-byte
						// header gives 0x43.
						switch(headerLen)
						{
						case 12:
							header[0] |= 0x00;
							break;
						case 8:
							header[0] |= 0x40;
							break;
						case 4:
							header[0] |= 0x80;
							break;
						case 1:
							header[0] |= 0xc0;
							break;
						}
	
						os.write(header, 0, headerLen);
						bytesWritten += headerLen;
					}
					
					if(newHeader)
					{
						if(ttimecode>=0xffffff)
						{
							header[0] = (byte) ((ttimecode >> 24) & 0xff);
							header[1] = (byte) ((ttimecode >> 16) & 0xff);
							header[2] = (byte) ((ttimecode >> 8) & 0xff);
							header[3] = (byte) (ttimecode & 0xff);
							os.write(header, 0, 4);
							bytesWritten += 4;
						}
					}
				}
				else
				{
					// Without a message-level AMFObj the full 12-byte header is always sent, and
					// the client's or connection's AMFObj for this chunk stream is updated to
					// match it.
					AMFObj amfObject = null;
					if(client != null)
						amfObject = client.getResponseAMFObj(tretAMFNumber);
					else if(netConnection != null)
						amfObject = netConnection.getResponseAMFObj(tretAMFNumber);
					
					if (amfObject != null)
					{
						amfObject.setSrc(tsrc);
						amfObject.setSize(bytesLen);
						amfObject.setType(ttype);
						amfObject.setTimecode(ttimecode);
					}
	
					if(ttimecode>=0xffffff)
					{
						header[1] = (byte) (0xff);
						header[2] = (byte) (0xff);
						header[3] = (byte) (0xff);
					}
					else
					{
						header[1] = (byte) ((ttimecode >> 16) & 0xff);
						header[2] = (byte) ((ttimecode >> 8) & 0xff);
						header[3] = (byte) (ttimecode & 0xff);
					}
					header[4] = (byte) ((bytesLen >> 16) & 0xff);// body size
					header[5] = (byte) ((bytesLen >> 8) & 0xff);
					header[6] = (byte) (bytesLen & 0xff);
					header[7] = (byte) ((ttype) & 0xff);	// type
					header[8] = (byte) (tsrc & 0xff); // src
					header[9] = (byte) (((tsrc >> 8) & 0xff));
					header[10] = (byte) (((tsrc >> 16) & 0xff));
					header[11] = (byte) (((tsrc >> 24) & 0xff));
					
					if(tretAMFNumber >= 0x40)
					{
						int streamIdLen = 2;
						byte[] streamIdBytes = null;
						if(tretAMFNumber - 0x40 > 0xff)
							streamIdLen++;
	
						streamIdBytes = new byte[streamIdLen];
						int newStreamId = tretAMFNumber - 0x40;
						streamIdBytes[0] = (byte) (0x00 + (streamIdLen-2));
						streamIdBytes[1] = (byte) ((newStreamId) & 0xff);
						
						if(streamIdLen==3)
							streamIdBytes[2] = (byte) ((newStreamId>>8) & 0xff);
	
						os.write(streamIdBytes, 0, streamIdBytes.length);
						bytesWritten += streamIdBytes.length;
						
						os.write(header,1,header.length-1); 
						bytesWritten += header.length-1;						
					}
					else
					{
						header[0] = (byte) (tretAMFNumber & 0xff);	// chunk stream ID	
						os.write(header); 
						bytesWritten += header.length;						
					}
	
					
					if(ttimecode>=0xffffff)
					{
						header[0] = (byte) ((ttimecode >> 24) & 0xff);
						header[1] = (byte) ((ttimecode >> 16) & 0xff);
						header[2] = (byte) ((ttimecode >> 8) & 0xff);
						header[3] = (byte) (ttimecode & 0xff);
						os.write(header, 0, 4);
						bytesWritten += 4;
					}
				}
	
	
				// The body goes out in pieces of at most chunkSize bytes: 300 bytes at chunkSize
				// 128 go as 128, 128 and 44, with two continuation headers between them. An empty
				// body writes one zero-length piece, and chunkSize must be positive for pos to
				// advance.
				int len = chunkSize;
				int sizeLimit = bytes.length;
				int pos = 0;
				int count = 0;
				do
				{
					if(pos > 0)
					{
						if(tretAMFNumber >= 0x40)
						{
							count = tretAMFNumber - 0x40;
							int streamIdLen = 2;
							byte[] streamIdBytes = null;
							if(count > 0xff)
								streamIdLen++;
	
							streamIdBytes = new byte[streamIdLen];
							streamIdBytes[0] = (byte) (0xc0 + (streamIdLen-2));
							streamIdBytes[1] = (byte) ((count) & 0xff);
							if(streamIdLen==3)
								streamIdBytes[2] = (byte) ((count>>8) & 0xff);
	
							os.write(streamIdBytes, 0, streamIdBytes.length);
							bytesWritten += streamIdBytes.length;
							
						}
						else
						{
							count = tretAMFNumber;
							byte[] chunkHeader = new byte[1];
							// Continuation chunks use the 0xc0 form, which carries only the ID;
							// for ID 3 this is the single byte 0xc3.
							chunkHeader[0] = (byte) (0xc0 | (count & 0xff)); 
							os.write(chunkHeader);
							bytesWritten += 1;
						}
						
						if(ttimecode>=0xffffff)
						{
							header[0] = (byte) ((ttimecode >> 24) & 0xff);
							header[1] = (byte) ((ttimecode >> 16) & 0xff);
							header[2] = (byte) ((ttimecode >> 8) & 0xff);
							header[3] = (byte) (ttimecode & 0xff);
							os.write(header, 0, 4);
							bytesWritten += 4;
						}
					}
	
					int packetLen = len;
					if(packetLen > sizeLimit - pos) packetLen = sizeLimit - pos;
	
					os.write(bytes, pos, packetLen);
					bytesWritten += packetLen;
	
					pos += packetLen;
	
				}
				while(pos != sizeLimit);
			}
		}
		catch(Exception e)
		{
			// On any failure the method logs and returns the bytes counted so far, so a partial
			// packet may already be on the stream.
			WMSLoggerFactory.getLogger(ResponseFunction.class).error(FileChunk.concat(61 * 51, "") + e.toString());
			e.printStackTrace();
		}
		
		return bytesWritten;

	}
	
	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	/**
	 * Matches the name against three fixed names; a match makes the create methods force encoding
	 * 0.
	 */
	private final boolean requiresAMF0(String function)
	{
		if(function.equals(FileChunk.concat(296 / 55, ""))
			|| function.equals(FileChunk.concat(49 + 36, ""))
			|| function.equals(Base64.subSequence("", -63 - -57))
		  )
		{
			return true;
		}
		return false;
	}
	
}
