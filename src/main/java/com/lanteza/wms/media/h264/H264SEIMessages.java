/*
 * Keeps an ordered list of SEI messages with the SEI NAL unit's leading header byte and trailing
 * bytes, and moves it between that form and the length-prefixed NAL units of an H.264 video
 * packet. The extract methods find the first SEI NAL and split it into messages that point into
 * the packet's own bytes. Callers can then add, remove or look up messages, and injectSEIMessages
 * serializes the list with toByteArray and splices it before the packet's first picture NAL. List
 * access is synchronized on the list; header, trailer and the modified flag are plain fields.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class H264SEIMessages
{
	private List<H264SEIMessage> messages = new ArrayList<H264SEIMessage>();
	private byte[] header = null;
	private byte[] trailer = null;
	/**
	 * Only stored and returned here; nothing in this class sets it.
	 */
	private boolean modified = false;
	
	public H264SEIMessages()
	{
		
	}
	
	public boolean isEmpty()
	{
		synchronized (messages)
		{
			return messages.size() <= 0;
		}
	}

	public byte[] toByteArray()
	{
		return toByteArray(0);
	}
		
	/**
	 * Leaves outOffset zero bytes at the front for the caller, such as the length prefix
	 * injectSEIMessages writes. Then writes header, each message's coded type, coded length and
	 * payload, and the trailer. Returns null when there are no messages.
	 */
	public byte[] toByteArray(int outOffset)
	{
		byte[] buffer = null;
		List<H264SEIMessage> messagesCopy = new ArrayList<H264SEIMessage>();
		
		synchronized (messages)
		{
			messagesCopy.addAll(messages);
		}

		if(messagesCopy.size() > 0)
		{
			int pos = 0;
			int bufferSize = this.getSize(true) + outOffset;
			
			buffer = new byte[bufferSize];
			
			pos += outOffset;
			
			// A missing header or trailer defaults to 0x06 (NAL type 6, SEI) or 0x80; both are
			// stored in the fields, so later calls see them. That is why getSize(true) counts one
			// byte for each missing one.
			if(header == null)
			{
				header = new byte[1];
				header[0] = 0x06;
			}
			
			System.arraycopy(header, 0, buffer, pos, header.length);
			pos += header.length;
			
			Iterator<H264SEIMessage> itr = messages.iterator();
			while(itr.hasNext())
			{
				H264SEIMessage msg = itr.next();
				
				pos += H264SEIMessage.writeEncodedLength(msg.getPayloadType(), buffer, pos);
				pos += H264SEIMessage.writeEncodedLength(msg.getPayloadLen(), buffer, pos);
				if (msg.getPayloadLen() > 0)
				{
					System.arraycopy(msg.getPayloadBuffer(), msg.getPayloadOffset(), buffer, pos, msg.getPayloadLen());
					pos += msg.getPayloadLen();
				}
			}
			
			if(trailer == null)
			{
				trailer = new byte[1];
				trailer[0] = (byte)0x80;
			}
			
			System.arraycopy(trailer, 0, buffer, pos, trailer.length);
			pos += trailer.length;
		}

		return buffer;
	}

	public int getSize()
	{
		return this.getSize(false);
	}
	
	/**
	 * Counts header, trailer and coded messages but not the NAL length prefix; with forToBuffer, a
	 * missing header or trailer counts as one byte, matching toByteArray's defaults. Example: one
	 * message of type 5 with 16 payload bytes and no header or trailer gives 1 + 1 + 1 + 1 + 16 =
	 * 20.
	 */
	public int getSize(boolean forToBuffer)
	{
		int size = 0; // nalu start header not included
		
		synchronized (messages)
		{
			if(header != null)
				size += header.length;
			else if (forToBuffer)
				size++;
			
			if(trailer != null)
				size += trailer.length;
			else if (forToBuffer)
				size++;
				
			Iterator<H264SEIMessage> itr = messages.iterator();
			while(itr.hasNext())
			{
				H264SEIMessage msg = itr.next();
				size += msg.getSize();
			}
		}
		
		return size;
	}
	
	public void injectSEIMessages(AMFPacket packet)
	{
		injectSEIMessages(packet, 4);
	}

	/**
	 * Expects 5 leading bytes, copied unchanged, then NAL units each preceded by a
	 * nalHeaderSize-byte length. This object's SEI NAL goes before the first SEI, slice or IDR
	 * NAL, and if that NAL is itself an SEI it is dropped, so an existing SEI is replaced; other
	 * NALs are copied in order.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalHeaderSize)
	{
		if(packet == null || FLVUtils.getVideoCodec(packet) != IVHost.CODEC_VIDEO_H264) // AVC
			return; 
		
		byte[] sourceBuffer = packet.getData();
		int sourceOffset = 5;
		int sourceSize = packet.getSize()-sourceOffset;
		
		boolean isFirstNAL = true;
		int outputSize = 0;
		int pos = 0;
		List<PacketFragment> fragmentList = new ArrayList<PacketFragment>();
		
		while((pos+nalHeaderSize) <= sourceSize)
		{
			int packetSize = BufferUtils.byteArrayToInt(sourceBuffer, sourceOffset+pos, nalHeaderSize);
			// A negative or overlong length stops the walk, and bytes from that point on are left
			// out of the output.
			if(packetSize < 0 || (pos+nalHeaderSize+packetSize) > sourceSize)
				break;
			
			// The low five bits of the NAL header byte are the NAL unit type.
			int nalType = sourceBuffer[sourceOffset+pos+nalHeaderSize] & 0x1f;
			
			// Example: AUD, SEI, IDR; the AUD (type 9) is copied, the SEI is the first match and
			// is replaced, and the IDR is copied as usual.
			if(	(nalType == 0x06 /* SEI */ ||
		 		nalType == H264Utils.NALTYPE_SLICE /* frame */ || 
		 		nalType == H264Utils.NALTYPE_IDR /* keyframe */) &&
		 		isFirstNAL)
			{
				boolean suppressData = nalType == 0x06 /* SEI */;
				isFirstNAL = false;

				// The free front bytes receive the SEI NAL's length without the prefix. With no
				// messages nothing is inserted, yet a leading SEI NAL is still left out.
				byte[] seiBuffer = this.toByteArray(nalHeaderSize);
				if (seiBuffer != null)
				{
					BufferUtils.intToByteArray(seiBuffer.length-nalHeaderSize, seiBuffer, 0, nalHeaderSize);
					fragmentList.add(new PacketFragment(seiBuffer, 0, seiBuffer.length));
					outputSize += seiBuffer.length;
				}
				
				if (!suppressData) 
				{
					fragmentList.add(new PacketFragment(sourceBuffer, sourceOffset+pos, packetSize+nalHeaderSize));
					outputSize += packetSize + nalHeaderSize;
				}
			}
			else
			{
				fragmentList.add(new PacketFragment(sourceBuffer, sourceOffset+pos, packetSize+nalHeaderSize));
				outputSize += packetSize + nalHeaderSize;
			}

			pos += packetSize + nalHeaderSize;
			
			if(pos>=sourceSize)
				break;
		}
		
		byte[] outputBuffer = new byte[sourceOffset + outputSize];
		
		int outputPos = 0;
		System.arraycopy(sourceBuffer, 0, outputBuffer, 0, sourceOffset);
		outputPos += sourceOffset;
		
		Iterator<PacketFragment> itr = fragmentList.iterator();
		while(itr.hasNext())
		{
			PacketFragment fragment = itr.next();
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), outputBuffer, outputPos, fragment.getLen());
			outputPos += fragment.getLen();
		}
		
		// The packet receives a newly built array; the fragments pointed into the old one.
		packet.setDataBuffer(outputBuffer);
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet)
	{
		return extractSEIMessages(packet, 4);
	}

	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalHeaderSize)
	{
		H264SEIMessages seiMessages = null;
	
		// Returns an empty set rather than null for a null packet, a non-H.264 packet or a packet
		// with no SEI NAL.
		if(packet == null || FLVUtils.getVideoCodec(packet) != IVHost.CODEC_VIDEO_H264) // AVC
			return new H264SEIMessages(); 
		
		byte[] sourceBuffer = packet.getData();
		int sourceOffset = 5;
		int sourceSize = packet.getSize()-sourceOffset;
		
		seiMessages = extractSEIMessages(sourceBuffer, sourceOffset, sourceSize, nalHeaderSize);
		if (seiMessages == null)
			seiMessages = new H264SEIMessages();
		
		return seiMessages;
	}
	
	public static H264SEIMessages extractSEIMessages(byte[] sourceBuffer, int sourceOffset, int sourceSize)
	{
		return extractSEIMessages(sourceBuffer, sourceOffset, sourceSize, 4);
	}

	/**
	 * Stops at the first SEI NAL, ignoring any later ones; returns null if none is found, or if a
	 * bad length comes first.
	 */
	public static H264SEIMessages extractSEIMessages(byte[] sourceBuffer, int sourceOffset, int sourceSize, int nalHeaderSize)
	{
		H264SEIMessages seiMessages = null;
		int pos = 0;
		   
		while((pos+nalHeaderSize) <= sourceSize)
		{
			int packetSize = BufferUtils.byteArrayToInt(sourceBuffer, sourceOffset+pos, nalHeaderSize);
			if(packetSize < 0 || (pos+nalHeaderSize+packetSize) > sourceSize)
				break;
			
			int nalType = sourceBuffer[sourceOffset+pos+nalHeaderSize] & 0x1f;
			if(nalType == 0x06) /* SEI */
			{
				seiMessages = extractSEIMessagesFromSEIUnit(sourceBuffer, sourceOffset+pos+nalHeaderSize, packetSize);
				break;
			}

			pos += packetSize + nalHeaderSize;
			if(pos>=sourceSize)
				break;
		}
		
		return seiMessages;
	}
	
	/**
	 * sourceOffset points at the NAL header byte and sourceSize includes it. Each message points
	 * into sourceBuffer rather than copying it. Bytes left after the last complete message, or
	 * after a type and length whose payload would overrun, become the trailer. Example: 06 05 10,
	 * 16 bytes, 80 yields one message of type 5, length 16, and trailer 0x80.
	 */
	public static H264SEIMessages extractSEIMessagesFromSEIUnit(byte[] sourceBuffer, int sourceOffset, int sourceSize)
	{
	
		H264SEIMessages seiMessages = new H264SEIMessages();
		
	    int pos = 0;

	    seiMessages.header = new byte[1];
		seiMessages.header[0] = sourceBuffer[sourceOffset+pos++];  // NAL SEI Header 0x06
		
		while ((pos+2) <= sourceSize)
		{
			int payloadType = 0;
			// Type and length are each the sum of any 0xFF bytes plus the final byte, e.g. FF 2D
			// gives 300.
			do
			{
				payloadType += sourceBuffer[sourceOffset+pos] & 0xff;
				pos++;
			}
			while(pos < sourceSize && sourceBuffer[sourceOffset+pos-1] == (byte)0xff);
			
			if (pos >= sourceSize)
				break;
			
			int payloadLen = 0;
			do
			{
				payloadLen += sourceBuffer[sourceOffset+pos] & 0xff;
				pos++;
			}
			while(pos < sourceSize && sourceBuffer[sourceOffset+pos-1] == (byte)0xff);
			
			if ((pos+payloadLen) > sourceSize)
				break;
		
			seiMessages.messages.add(new H264SEIMessage(payloadType, sourceBuffer, pos+sourceOffset, payloadLen));
			pos += payloadLen;
			if(pos>=sourceSize)
				break;
		}

		if (sourceSize - pos > 0)
		{
			seiMessages.trailer = new byte[sourceSize - pos];
			System.arraycopy(sourceBuffer, sourceOffset+pos, seiMessages.trailer, 0, seiMessages.trailer.length);
			pos += seiMessages.trailer.length;
		}
		
		return seiMessages;
	}

	public void addMessage(H264SEIMessage message)
	{
		synchronized (messages)
		{
			messages.add(message);
		}
	}

	public void addMessage(int index, H264SEIMessage message)
	{
		synchronized (messages)
		{
			messages.add(index, message);
		}
	}
	
	public void removeMessage(int index)
	{
		synchronized (messages)
		{
			// An index at or past the end is ignored instead of throwing.
			if(index<messages.size())
				messages.remove(index);
		}
	}
	
	public boolean removeMessage(H264SEIMessage message)
	{
		synchronized (messages)
		{
			return messages.remove(message);
		}
	}
	
	public H264SEIMessage getMessage(int index)
	{
		synchronized (messages)
		{
			// Returns null for an index at or past the end.
			if(index>=messages.size())
				return null;
			return messages.get(index);
		}
	}
	
	/**
	 * Returns a new list, but the message objects in it are shared, not copied.
	 */
	public List<H264SEIMessage> getMessagesByPayloadType(int messagePayloadType)
	{
		List<H264SEIMessage> payloadMessages = new ArrayList<H264SEIMessage>();
		
		synchronized (messages)
		{
			Iterator<H264SEIMessage> itr = messages.iterator();
			while (itr.hasNext())
			{
				H264SEIMessage message = itr.next();
				if(message.getPayloadType() != messagePayloadType)
					continue;
					
				payloadMessages.add(message);
			}
		}

		return payloadMessages;
	}
	
	public int getMessageCount()
	{
		synchronized (messages)
		{
			return messages.size();
		}
	}

	public byte[] getTrailer()
	{
		return trailer;
	}

	public void setTrailer(byte[] trailer)
	{
		this.trailer = trailer;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	public byte[] getHeader()
	{
		return header;
	}

	/**
	 * A null header makes toByteArray fall back to the single 0x06 byte.
	 */
	public void setHeader(byte[] header)
	{
		this.header = header;
	}
	
}
