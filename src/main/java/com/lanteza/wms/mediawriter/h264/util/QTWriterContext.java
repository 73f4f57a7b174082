/*
 * Holds the shared state for writing one QuickTime-style file: brand strings, the movie timescale
 * and creation time, the tracks keyed by type, a stack of atom start offsets, and the offsets and
 * duration carried over when appending to an existing file. Each track's addPacket reports a
 * timestamp to addPacket here. Once that timestamp has moved flushInterval past the previous
 * flush, every track is flushed, so media is written as interleaved chunks. pushStartLoc and
 * popStartLoc form a last-in-first-out stack, so nested starts must be popped in reverse order.
 * getDuration reports the longest track duration in the movie timescale.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32, one past the largest value an unsigned 32-bit field can hold.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x100000000L;
	
	/**
	 * The same array is returned on every getWorkBuffer call, so all callers share it.
	 */
	private byte[] workBuffer = new byte[64];
	private String majorBrand = Base64.subSequence("", 46 + 114);
	private int majorBrandVersion = 0;//0x00
	private String compatibleBrands[] = {FileChunk.concat(2 - -58, ""), FileChunk.concat(11 * 35, ""), FileChunk.concat(27 * 17, "")};
	private Map<Integer, QTWriterContextTrack> trackMap = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> trackList = new ArrayList<QTWriterContextTrack>();
	
	private Stack<Long> startLocStack = new Stack<Long>();
							
	private long timescale = 90000L;
	private long time = 0;
	private long mdatLocation = -1;

	private long lastFlushTimestamp = -1;
	/**
	 * Copied from the initial timescale, so it stays 90000 units (one second at the default) even
	 * after setTimescale changes the timescale.
	 */
	private long flushInterval = timescale;
	
	private RandomAccessFile tmpOut = null;
	
	private boolean appendMode = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * The append offsets stay -1 until set; isAppendLoaded and isMoovAboveMDat treat -1 as not
	 * loaded.
	 */
	private long mdatAppendOffset = -1L;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1L;
	private long appendDuration = 0L;
	
	private boolean debugLog = false;
	
	private String outPath = "";

	// see what the highest atom version is
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		this.debugLog=WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();

		
		// Example of the conversion below: a clock reading of 1,000,000,000,000 ms becomes
		// 1,000,000,000 s, plus 2,082,844,800, giving 3,082,844,800.
		this.time = (new Date()).getTime();	
		//convert from java epoch to seconds since Jan 01 1904
		this.time = ((int)(this.time/1000)+2082844800L);

	}
	
	public void updateHighestAtomVersion(int atomVersion)
	{
		// Keeps a running maximum; equal or lower versions leave it unchanged.
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}
	
	public void setIsAppend(boolean isAppend)
	{
		appendMode = isAppend;
	}
	
	public boolean isAppend()
	{
		return appendMode;
	}
	
	public void setTmpOut(RandomAccessFile tmpFile)
	{
		tmpOut = tmpFile;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}
	
	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers cannot add to or reorder the internal list.
		return new ArrayList<QTWriterContextTrack>(trackList);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		// The map holds one track per type, so a second track of the same type replaces the
		// earlier map entry while trackList keeps both.
		Integer trackIndex = new Integer(track.getTrackType());
		
		trackMap.put(trackIndex, track);
		trackList.add(track);
	}
	
	public QTWriterContextTrack getTrack(int trackType)
	{
		// Creates and registers a track the first time a type is asked for, so getVideoTrack,
		// getAudioTrack and getDataTrack never return null.
		Integer trackIndex = new Integer(trackType);
		QTWriterContextTrack track = trackMap.get(trackIndex);
		
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			trackMap.put(trackIndex, track);
			trackList.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile outRAF, long timecode, long timestamp)
	{
		// The first packet only sets the baseline. Example with interval 90000 and baseline 0: a
		// packet at 89999 does nothing, and one at 90000 flushes every track and moves the
		// baseline to 90000.
		if (lastFlushTimestamp < 0)
			lastFlushTimestamp = timestamp;
		
		if (timestamp-lastFlushTimestamp>=flushInterval)
		{
			flush(outRAF, false);
			lastFlushTimestamp = timestamp;
		}
	}
	
	public void flush(RandomAccessFile outRAF)
	{
		flush(outRAF, true);
	}
	
	public void flush(RandomAccessFile outRAF, boolean lastFlush)
	{		
		QTWriterContextTrack track = null;
		// Walks trackMap values, whose order HashMap does not define; tracks present only in
		// trackList are not flushed here.
		for (Iterator<QTWriterContextTrack> iterator = trackMap.values().iterator(); iterator.hasNext();)
		{
			track = iterator.next();
			track.flush(outRAF, lastFlush);
		}
	}
	
	public void pushStartLoc(long location)
	{
		startLocStack.push(new Long(location));
	}	
	
	public long popStartLoc()
	{
		// Throws EmptyStackException if called more times than pushStartLoc.
		return startLocStack.pop().longValue();
	}	
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long newTimescale)
	{
		this.timescale = newTimescale;
	}
	
	public long getDuration()
	{
		// Converts each track's duration to the movie timescale and keeps the largest; with no
		// tracks the result is 0.
		long duration = 0;
		
		QTWriterContextTrack track = null;
		for (Iterator<QTWriterContextTrack> iterator = trackMap.values().iterator(); iterator.hasNext();)
		{
			track = iterator.next();
			long d = track.getDuration(timescale);
			if (d > duration)
			{
				duration = d;
			}
		}
		
		return duration;
	}

	public int getNextTrackId()
	{
		// Ids start at 1 and follow the number of distinct track types in the map, so the third
		// type registered gets 3.
		return trackMap.size()+1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long location)
	{
		mdatLocation = location;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}
	
	public void setMoovAtomTmpItem(QTWriterTmpItem tmpItem)
	{
		this.moovAtomTmpItem = tmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}
	
	public boolean isAppendLoaded()
	{
		if (moovAppendOffset == -1 || mdatAppendOffset == -1)
			return false;
		
		return true;
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and moov starts earlier in the file than mdat.
		if (moovAppendOffset == -1 || mdatAppendOffset == -1)
			return false;
		
		if (moovAppendOffset < mdatAppendOffset)
			return true;
		
		return false;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: appendDuration 180000 at timescale 90000 gives 2000 ms; a zero timescale
		// returns 0 instead of dividing by zero.
		if (timescale != 0)
			return (appendDuration*1000L)/timescale;
		
		return 0;
	}

	public void setAppendDuration(long newAppendDuration)
	{
		this.appendDuration = newAppendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}
	
	public void setMdatAppendAtom(QTAtom mdat)
	{
		this.mdatAppendAtom = mdat;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}
	
	public String getOutPath()
	{
		return outPath;
	}
	
	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}
	
	// see what the highest atom version is
	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
