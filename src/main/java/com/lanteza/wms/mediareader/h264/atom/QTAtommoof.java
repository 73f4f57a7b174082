package com.lanteza.wms.mediareader.h264.atom;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Movie fragment atom: its file position and the track fragment headers it holds.
 */
public class QTAtommoof extends QTAtom
{
	long moofFileOffset = 0;
	/**
	 * Keeps tracks in the order they were first asked for.
	 */
	Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom);
	}

	/**
	 * Creates and stores an entry the first time a track id is asked for, so it never returns
	 * null.
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * Track runs that named no data position start at the data of the mdat atom.
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer rootAtom)
	{
		Iterator<QTFragmentMfhdData> iter = fragmentTrakData.values().iterator();
		while (iter.hasNext())
		{
			QTFragmentMfhdData data = iter.next();
			// Each entry adds the mdat offset at most once. The flag is cleared after.
			if (!data.doFileoffset)
				continue;
			rootAtom.getFragmentTrakData(data.trakId).addChunkFileOffset(mdatFileOffset);
			data.doFileoffset = false;
		}
	}
}
