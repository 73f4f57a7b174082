package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The continuous spans of chunks of one store and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Ordered by start, then end; two gaps with the same bounds collapse into one.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Kept in the order added. getSpansAndGaps relies on spans being added by increasing start.
	 */
	private List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public int size()
	{
		return spans.size();
	}

	/**
	 * Null when no span has been added; the same holds for getLastSpan.
	 */
	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	/**
	 * Returns the spans and gaps ordered by their start in the given time scale.
	 */
	public List<Object> getSpansAndGaps(DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>();
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int g = 0;
		for (DvrChunkSpan span : spans)
		{
			// Any scale other than UTC or packet time uses dvr time.
			long spanStart = timeScale == DvrTimeScale.UTC_TIME ? span.utcTimecode : (timeScale == DvrTimeScale.PACKET_TIME ? span.packetTimecode : span.dvrTime);
			// A gap that starts at the same time as a span comes before it. For example, gaps at 0
			// and 50 with spans at 10 and 50 give gap0, span10, gap50, span50.
			while (g < gapList.size() && gapList.get(g).startTime <= spanStart)
				result.add(gapList.get(g++));
			result.add(span);
		}
		while (g < gapList.size())
			result.add(gapList.get(g++));
		return result;
	}
}
