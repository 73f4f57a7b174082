package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// the pieces of one media fragment, with its start time and duration
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
		// size is the sum of the lengths at add time. A later setLen on an added fragment does not
		// change it.
		size += fragment.getLen();
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		for (IPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	// a copy of the list
	public List<IPacketFragment> getFragments()
	{
		return new ArrayList<IPacketFragment>(fragments);
	}

	/**
	 * The live list: adding or removing through it bypasses the size count.
	 */
	public List<IPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	// the total byte count
	public int size()
	{
		return size;
	}

	/**
	 * Joins the fragments in order into one new array of size bytes.
	 */
	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
