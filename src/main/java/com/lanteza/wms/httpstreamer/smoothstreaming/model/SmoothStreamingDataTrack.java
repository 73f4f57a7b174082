/*
 * Holds the description of one Smooth Streaming data track: its type, name, language, subtype,
 * time scale, parent stream index and a list of quality levels. Every getter and setter goes
 * through one private lock, so each single read or write is atomic across threads. The
 * quality-level list is changed only through add and remove, and is read as a copy.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingDataTrack
{
	public static final String SUBTYPE_SCRIPT_COMMANDS = "";
	public static final String SUBTYPE_CHAPTER = "CHAP";
	public static final String SUBTYPE_CAPTIONS = "CAPT";
	public static final String SUBTYPE_SUBTITLES = "SUBT";
	public static final String SUBTYPE_DESCRIPTIONS = "DESC";
	public static final String SUBTYPE_CONTROL_EVENTS = "";
	public static final String SUBTYPE_DATA = "DATA";
	
	public static final String FOURCC_TTML = "";	
	public static final String FOURCC_DFXP = "";	
	
	/**
	 * The track's quality levels, guarded by lock; they keep the order in which they were added.
	 */
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();

	private String type = null;
	private String name = null;
	private String language = null;
	private String subType = null;
	/**
	 * -1 marks a time scale that has not been set; a caller setting it to 0 or above makes it
	 * distinguishable.
	 */
	private long timeScale = -1;
	private String parentStreamIndex = null;

	/**
	 * One monitor for all fields, so a reader never sees a field half-way through another thread's
	 * setter on the same instance.
	 */
	private Object lock = new Object();

	public void addQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized(lock)
		{
			qualityLevels.add(qualityLevel);
		}		
	}
	
	public boolean removeQualityLevel(SmoothStreamingDataTrackQualityLevel qualityLevel)
	{
		synchronized(lock)
		{
			return qualityLevels.remove(qualityLevel);
		}		
	}
	
	/**
	 * Copies the list while holding the lock and returns the copy, so callers can iterate or
	 * modify it without holding the lock and without affecting the track.
	 */
	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		List<SmoothStreamingDataTrackQualityLevel> list = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
		
		synchronized (lock)
		{
			list.addAll(qualityLevels);
		}
		
		return list;
	}

	public String getType()
	{
		synchronized (lock)
		{
			return type;
		}
	}
	
	public void setType(String type)
	{
		synchronized (lock)
		{
			this.type = type;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}

	public String getLanguage()
	{
		synchronized (lock)
		{
			return language;
		}
	}

	public void setLanguage(String language)
	{
		synchronized (lock)
		{
			this.language = language;
		}
	}

	public String getSubType()
	{
		synchronized (lock)
		{
			return subType;
		}
	}

	public void setSubType(String subType)
	{
		synchronized (lock)
		{
			this.subType = subType;
		}
	}

	public long getTimeScale()
	{
		synchronized (lock)
		{
			return timeScale;
		}
	}

	public void setTimeScale(long timeScale)
	{
		synchronized (lock)
		{
			this.timeScale = timeScale;
		}
	}

	public String getParentStreamIndex()
	{
		synchronized (lock)
		{
			return parentStreamIndex;
		}
	}
	
	public void setParentStreamIndex(String parentStreamIndex)
	{
		synchronized (lock)
		{
			this.parentStreamIndex = parentStreamIndex;
		}
	}
	
	/**
	 * Stores the caller's list itself rather than copying it, so later addQualityLevel and
	 * removeQualityLevel calls change that same list object.
	 */
	public void setQualityLevels(List<SmoothStreamingDataTrackQualityLevel> qualityLevels)
	{
		synchronized (lock)
		{
			this.qualityLevels = qualityLevels;
		}
	}
}
