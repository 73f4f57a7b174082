package com.lanteza.wms.mediareader.h264.atom;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Root of a parsed MP4/QuickTime file: the moov atom and, for fragmented files, the sample tables
 * gathered from the movie fragments.
 */
public class QTMediaContainer extends QTAtom
{
	QTAtommoov moovAtom = null;
	boolean fragmented = false;
	/**
	 * LinkedHashMap keeps tracks in the order they were first requested, so flush visits them in
	 * that order.
	 */
	Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * Never returns null: the first request for a track id creates an empty entry and stores it,
	 * and later requests for that id get the same instance.
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trackId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(new Integer(trackId), data);
		}
		return data;
	}

	/**
	 * Moves the sample tables of a fragmented file into the tracks of the moov atom.
	 */
	public void flush()
	{
		// Does nothing for unfragmented files or before the moov atom is set.
		if (!fragmented || moovAtom == null)
			return;
		Iterator<QTFragmentTrakData> iter = fragmentTrakData.values().iterator();
		while (iter.hasNext())
		{
			QTFragmentTrakData data = iter.next();
			QTAtomtrak trak = moovAtom.getTrackById(data.trakId);
			// Tracks missing from moov, or lacking mdia or minf, are skipped, and their fragment
			// data is left unflushed.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}
