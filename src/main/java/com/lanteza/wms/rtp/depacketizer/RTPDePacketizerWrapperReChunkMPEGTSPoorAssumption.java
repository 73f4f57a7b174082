/*
 * Wraps another de-packetizer and reorders and re-chunks MPEG-TS payloads before handing them on.
 * Setup, RTCP and lifecycle calls go straight to the wrapped instance, so setDePacketizer must be
 * called before any of them. RTP payloads are queued. Once the queue holds more than the
 * threshold, each call releases at most one of them. The one released is either the queued payload
 * whose sync byte and continuity counter match the expected next position, or, failing that, the
 * oldest payload if it looks like a TS start. A released payload is cut to whole 188-byte packets,
 * and a trailing partial packet is held until the next released payload supplies its missing
 * bytes.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Refers to a slice of the caller's array without copying it, so that array must stay
	 * unchanged until the slice is released from the queue.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			super();
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
		
	}

	/**
	 * Expected position in the next payload: soffset is how many head bytes finish the previous
	 * split TS packet, and continuity is the 4-bit counter expected there.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			super();
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nextContinuity)
		{
			if (this.soffset == nextContinuity.soffset && this.continuity == nextContinuity.continuity)
				return true;
			return false;
		}
	}

	
	private IRTPDePacketizer dePacketizer = null;
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private NextContinuity nextContinuity = null;
	/**
	 * Number of payloads held back before any are released; this gives the window within which
	 * out-of-order arrivals can be put back in order.
	 */
	private int queueThreshold = 40;
	/**
	 * A 188-byte packet whose head holds the tail of the last released payload; remainderFill is
	 * how many bytes it still lacks.
	 */
	private byte[] remainderBuffer = null;
	private int remainderFill = 0;
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{
		super();
	}

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.dePacketizer = depacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	public void handleRTCPPacket(SocketAddress socketAddess, RTPTrack track, byte[] data, int off, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddess, track, data, off, len);
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties props)
	{
		dePacketizer.setProperties(props);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	/**
	 * Payloads shorter than one TS packet are rejected, and an exact multiple of 188 is accepted
	 * without inspecting bytes; otherwise every full-packet boundary must carry 0x47, e.g. len 400
	 * checks off and off+188.
	 */
	public boolean isStart(byte[] bytes, int off, int len)
	{
		if (len < 188)
			return false;
		if (len % 188 == 0)
			return true;
		
		if ((bytes[off] & 0xff) != 0x47)
			return false;
		int chunks = len / 188;
		if (chunks == 0)
			return false;
		for(int i=0; i<chunks; i++)
		{
			if ((bytes[off + i*188] & 0xff) != 0x47)
				return false;
		}
		return true;
	}

	/**
	 * A payload exactly soffset long matches at once; otherwise a sync byte must follow the
	 * soffset head bytes, and the counter in that packet's header is compared with the expected
	 * value.
	 */
	public boolean isNext(byte[] bytes, int off, int len, int soffset, int continuity)
	{
		if (len == soffset)
			return true;

		if(len < 188+soffset)
			return false;

		if ((bytes[off+soffset] & 0xff) != 0x47)
			return false;

		int backsize = 188 - soffset;
		
		if(backsize > 3)
		{
			if ((bytes[off+soffset + 3] & 0xf) != continuity)
				return false;
		}
		else	
		{
			if ((bytes[off-backsize + 3] & 0xf) != continuity)
				return false;
		}
		
		return true;
	}

	/**
	 * Returns null when the payload is longer than soffset but too short for one full packet after
	 * it, which makes the next call fall back to a TS-start check. Example: len 400, soffset 0
	 * gives chunks 2 and remainder 24, so the next soffset is 164. The counter is read from the
	 * trailing partial packet (remainder above 3) and incremented mod 16, so 15 becomes 0.
	 */
	public NextContinuity getNextContinuity(byte[] bytes, int off, int len, int soffset, int continuity)
	{
		NextContinuity nextContinuity = null;
		if (len == soffset)
		{
			continuity++;
			continuity %= 16;
			nextContinuity = new NextContinuity(0, continuity);
		}
		else if(len >= 188+soffset)
		{
			int chunks = (len - soffset) / 188;
			int remainder = (len - soffset) % 188;
			int countinuityLength = 188 - remainder;
			
			// use the trailing partial TS packet only if its header byte holding the continuity counter is present
			int nextLastContin = 0;
			if(remainder > 3)
				nextLastContin = bytes[off+soffset + chunks*188 + 3] & 0xf;
			else	
				nextLastContin = bytes[off+soffset + (chunks-1)*188 + 3] & 0xf;

			nextLastContin++;
			nextLastContin %= 16;
			
			nextContinuity = new NextContinuity(countinuityLength, nextLastContin);
		}
		
		return nextContinuity;
	}

	/**
	 * Looks at the packet that starts backsize bytes before the payload end (188 more bytes back
	 * when backsize is 3 or less). It tests whether that packet carries the counter one below the
	 * expected one, with 0 wrapping to 15.
	 */
	public boolean isLookingForSame(byte[] bytes, int off, int len, int soffset, int continuity)
	{
		
		int backsize = 188 - soffset; 
		
		if (len < backsize)
			return false;

		continuity--;
		if (continuity < 0)
			continuity = 15;
		

		if(backsize > 3)
		{
			if ((bytes[off+len - backsize] & 0xff) != 0x47)
				return false;
			if ((bytes[off+len - backsize + 3] & 0xf) == continuity)
				return true;
		}
		else
		{
			if(len < backsize + 188)
				return false;
				
			if ((bytes[off+len - 188 - backsize] & 0xff) != 0x47)
				return false;

			if ((bytes[off+len - 188 - backsize + 3] & 0xf) == continuity)
				return true;
		}

		return false;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int off, int len)
	{
		// Until the queue grows past queueThreshold, payloads are only stored and nothing reaches
		// the wrapped de-packetizer.
		packetHolders.add(new PacketHolder(data, off, len));
		if (packetHolders.size() > queueThreshold)
		{
			PacketHolder dataBlock = null;			
			
			boolean nextContinuityInvalid = true;
			
			// The search stops at the first matching payload, or at a payload that
			// isLookingForSame accepts; either way no later queued payload is examined.
			if (nextContinuity != null)
			{
				int resetChunkIn = -1;
				int index = 0;
				System.out.println(FileChunk.concat(28 - -62, ""));
				for(PacketHolder dataBlock_t : packetHolders)
				{
					boolean is_next_t = isNext(dataBlock_t.bytes, dataBlock_t.offset, dataBlock_t.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(FileChunk.concat(33 * 35, "") + index + "" + is_next_t);
					if(is_next_t)
					{
						resetChunkIn = index;
						break;
					}
					else if (isLookingForSame(dataBlock_t.bytes, dataBlock_t.offset, dataBlock_t.len, nextContinuity.soffset, nextContinuity.continuity))
						break;
					index++;
				}
					
				// The matched payload is taken out of its queue position, and the next expectation
				// is derived from it using the current soffset.
				if (resetChunkIn >= 0)
				{
					dataBlock = packetHolders.remove(resetChunkIn);
					nextContinuityInvalid = false;
					nextContinuity = getNextContinuity(dataBlock.bytes, dataBlock.offset, dataBlock.len, nextContinuity.soffset, nextContinuity.continuity);
				}
				else
					nextContinuity = null;
			}
			
			// Fallback path: any held partial packet is dropped because continuity is lost. An
			// oldest payload that fails isStart is discarded, and nextContinuity stays null.
			if (nextContinuityInvalid)
			{
				dataBlock = packetHolders.remove(0);
				remainderBuffer = null;
				remainderFill = 0;
				if(isStart(dataBlock.bytes, dataBlock.offset, dataBlock.len))
					nextContinuity = getNextContinuity(dataBlock.bytes, dataBlock.offset, dataBlock.len, 0, 0);
				else
				{
					System.out.println(Base64.subSequence("", 467 / 96));
					dataBlock = null;
				}
			}
			
			if(dataBlock != null)
			{
				// Completes the held packet from this payload's head. Example: 24 bytes held,
				// remainderFill 164, so bytes 0..163 fill positions 24..187 and the payload is
				// advanced by 164.
				if (remainderBuffer != null)
				{
					int remainderHeadSize = remainderBuffer.length - remainderFill;
					System.arraycopy(dataBlock.bytes, dataBlock.offset, remainderBuffer, remainderHeadSize, remainderFill);
					dePacketizer.handleRTPPacket(remoteAddress, track, remainderBuffer, 0, remainderBuffer.length);
					dataBlock.offset += remainderFill;
					dataBlock.len -= remainderFill;
					remainderBuffer = null;
					remainderFill = 0; 
				}

				if(dataBlock.len > 0)
				{
					// Example: len 400 leaves remainder 24; the last 24 bytes go into a new held
					// packet and 376 bytes are passed on.
					int remainder = dataBlock.len % 188; 
					if(remainder > 0)
					{
						remainderBuffer = new byte[188];
						remainderFill = 188 - remainder;
						System.arraycopy(dataBlock.bytes, dataBlock.offset + dataBlock.len - remainder, remainderBuffer, 0, remainder);
						dataBlock.len -= remainder;
					}
					if(dataBlock.len > 0)
					{
						dePacketizer.handleRTPPacket(remoteAddress, track, dataBlock.bytes, dataBlock.offset, dataBlock.len);
					}
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
