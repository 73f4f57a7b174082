package com.lanteza.util;

import java.util.List;

// reads the first size bytes of a list of fragments as one stream
public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments;
	private int size;
	private int position = 0;
	private int fragmentIndex = 0;
	private int fragmentPos = 0;

	public PacketFragmentListReader(List<IPacketFragment> fragments, int size)
	{
		this.fragments = fragments;
		this.size = size;
	}

	public int get(byte[] buf)
	{
		return get(buf, 0, buf.length);
	}

	public int get(byte[] buf, int offset, int len)
	{
		return move(buf, offset, len);
	}

	public void skip(int len)
	{
		move(null, 0, len);
	}

	// copies (or skips when buf is null) up to len bytes; returns the count
	private int move(byte[] buf, int offset, int len)
	{
		// Reading stops at size even when the fragments hold more. Reaching a fragment's end moves
		// on to the next one, so zero-length fragments are stepped over.
		len = Math.min(len, remaining());
		int done = 0;
		while (done < len && fragmentIndex < fragments.size())
		{
			IPacketFragment fragment = fragments.get(fragmentIndex);
			int n = Math.min(len - done, fragment.getLen() - fragmentPos);
			if (buf != null)
				System.arraycopy(fragment.getBuffer(), fragment.getOffset() + fragmentPos, buf, offset + done, n);
			done += n;
			fragmentPos += n;
			if (fragmentPos >= fragment.getLen())
			{
				fragmentIndex++;
				fragmentPos = 0;
			}
		}
		position += done;
		return done;
	}

	public int remaining()
	{
		return size - position;
	}

	// bytes read so far
	public int count()
	{
		return position;
	}

	// cuts the list down to its first len bytes
	public static void trim(List<IPacketFragment> fragments, int len)
	{
		int total = 0;
		for (int i = 0; i < fragments.size(); i++)
		{
			IPacketFragment fragment = fragments.get(i);
			if (total + fragment.getLen() >= len)
			{
				fragment.setLen(len - total);
				while (fragments.size() > i + 1)
					fragments.remove(fragments.size() - 1);
				return;
			}
			total += fragment.getLen();
		}
	}
}
