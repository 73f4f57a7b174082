package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * Definition of one HTTP streamer. Name and protocol are fixed at construction; the class names,
 * filter and properties are set afterwards. The description has no getter and appears only in
 * toString.
 */
public class HTTPStreamerItem
{
	private String name = null;
	private String protocol = null;
	private String description = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Stays -1 until set.
	 */
	private int idleFrequency = -1;
	/**
	 * Starts empty. getProperties returns this object itself, so callers edit this item's own
	 * properties.
	 */
	private WMSProperties properties = new WMSProperties();

	public HTTPStreamerItem(String name, String protocol)
	{
		this.name = name;
		this.protocol = protocol;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "HTTPStreamerItem[name:" + name + " protocol:" + protocol + " description:" + description + " class:" + applicationContextClass + " requestFilter:" + requestFilter + " liveStreamPacketizer:" + liveStreamPacketizer + " liveStreamRepeater:" + liveStreamRepeater + "]";
	}
}
