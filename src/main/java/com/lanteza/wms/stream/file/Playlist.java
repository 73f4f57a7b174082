package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered items (files) that a file stream plays one after the other.
 */
public class Playlist
{
	/**
	 * Every access synchronizes on the playlist, so items can be added while another thread reads.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * Returns the item at the index, or null past the end of the playlist.
	 */
	public synchronized PlaylistNode get(int index)
	{
		// A negative index also gives null rather than throwing.
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
