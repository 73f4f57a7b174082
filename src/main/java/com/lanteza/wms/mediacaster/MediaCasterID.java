package com.lanteza.wms.mediacaster;

// the ids of the media casters of a virtual host
public class MediaCasterID
{
	private int nextId;

	public MediaCasterID(int firstId)
	{
		nextId = firstId;
	}

	/**
	 * Returns the current id and then advances, so the first call gives firstId.
	 */
	public int incMediaCasterID()
	{
		return nextId++;
	}
}
