package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the audio, video and data packets of a live stream back in timecode order: a packet is held for the sort
 * window after it arrives, and packets come out in absolute timecode order.
 */
public class LiveReceiverPacketSorter
{
	private LinkedList<PacketHolder> packets = new LinkedList<PacketHolder>();

	class PacketHolder
	{
		AMFPacket packet = null;
		long addTime = 0;

		PacketHolder(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		long timecode = packet.getAbsTimecode();
		// Searches backwards from the tail because most packets arrive close to in order. It stops
		// at the last packet whose timecode is not later, then steps past it, so equal timecodes
		// keep their arrival order. If none is found, the packet goes first.
		ListIterator<PacketHolder> iter = packets.listIterator(packets.size());
		while (iter.hasPrevious())
		{
			if (iter.previous().packet.getAbsTimecode() <= timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(new PacketHolder(packet, addTime));
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	/**
	 * Returns, in timecode order, the packets at the head of the queue that were added at least sortTime ms before now.
	 */
	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// Only the head's add time is checked. A late packet with an early timecode sits at the
		// head and holds back everything behind it: with sortTime 500 and the head added at 1000,
		// nothing leaves before 1500.
		while (packets.size() > 0 && packets.getFirst().addTime + sortTime <= now)
			ret.add(packets.removeFirst().packet);
		return ret;
	}
}
