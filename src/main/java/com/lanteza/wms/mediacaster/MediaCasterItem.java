/*
 * Configuration of one media caster type: a name, stream type, description, the class name that
 * `MediaCasterFactory` instantiates, free-form properties, and connection and keep-alive times,
 * both 2000 by default. `MediaCaster.init` copies these properties into each caster instance, and
 * `getIdleTimeout` reads the connection timeout from here. Static helpers join a stream name with
 * packetizer and repeater names into one id string and split such an id back into a
 * `MediaCasterStreamId`. `toString` lists all the fields followed by the properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * Owned by this item and handed out by reference through `getProperties`, so a caller's
	 * changes reach every later caster that copies it.
	 */
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";
	
	public MediaCasterItem(String name,String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String key,String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

    public WMSProperties getProperties()
    {
    	return properties;
    }

    public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * Returns the name unchanged when packetizer and repeater are both null; otherwise all three
	 * are joined into one string, and a null part is written as the text "null" by string
	 * concatenation.
	 */
	public  static String getIdString(String name,String liveStreamPacketizer,String liveStreamRepeater)
	{
		String ret = name;
		if (liveStreamPacketizer != null || liveStreamRepeater != null)
		{
			ret = ""+liveStreamPacketizer+""+liveStreamRepeater+""+name;
		}
		return ret;
	}

	/**
	 * If the id passes the prefix test, the text after the found marker becomes the name, and the
	 * text between is split into packetizer and repeater when it yields at least two parts.
	 * Otherwise the whole id is the name.
	 */
	public static MediaCasterStreamId parseIdString(String mediaCasterId)
	{
		MediaCasterStreamId ret = new MediaCasterStreamId();
		if (mediaCasterId.startsWith(""))
		{
			int s1 = mediaCasterId.indexOf("");
			ret.name = mediaCasterId.substring(s1+1);
			String[] s2 = mediaCasterId.substring(1, s1).split(FileChunk.concat(525/152, ""));
			if (s2.length >= 2)
			{
				ret.liveStreamPacketizer = s2[0];
				ret.liveStreamRepeater = s2[1];
			}
		}
		else
			ret.name = mediaCasterId;
		return ret;
	}

	/**
	 * Returns its input unchanged.
	 */
	public String idStringToName(String mediaCasterId)
	{
		return mediaCasterId;
	}
	
	public String toString()
	{
		String ret = "";
		ret += FileChunk.concat(55*47, "")+name;
		ret += FileChunk.concat(314/62, "")+description;
		ret += FileChunk.concat(55-34, "")+baseClass;
		ret += FileChunk.concat(43*61, "")+streamType;
		ret += Base64.subSequence("", 868/158)+connectionTimeout;
		ret += FileChunk.concat(41*29, "")+keepAliveTime;
		ret += Base64.subSequence("", 44);
		String propStr = "";
		// Properties are written as key-value pairs separated by single spaces, with no separator
		// before the first pair.
		for(String propKey : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += propKey+""+properties.get(propKey);
		}
		ret += propStr+FileChunk.concat(616/123, "");
		return ret;
	}
}
