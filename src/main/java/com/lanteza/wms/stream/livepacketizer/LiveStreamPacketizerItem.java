/*
 * Holds one packetizer definition: name, description, base class name, repeater player and
 * receiver class names, a repeater flag and its own properties. LiveStreamPacketizerBase.init
 * reads isRepeater and getProperties from it and merges these properties before the
 * application-instance ones.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;


public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this same map, so changes made through it are seen by any packetizer
	 * initialized afterwards; setProperties replaces it outright.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass="";
	private String liveRepeaterReceiverClass="";
	private boolean repeater = false;
	
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
	
	public String getLiveRepeaterPlayerClass() {
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) {
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass() {
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) {
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater() {
		return repeater;
	}

	public void setRepeater(boolean repeater) {
		this.repeater = repeater;
	}
	
	/**
	 * Builds a description by prefixing each field with fixed label text, then appends the
	 * properties as key and value written together, pairs separated by one space, and closing
	 * text; with no properties nothing appears between the two label texts.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret+=FileChunk.concat(60 + 43, "")+name;
		ret+=Base64.subSequence("", 63 * 49)+description;
		ret+=FileChunk.concat(-66 - -38, "")+baseClass;
		ret+=FileChunk.concat(327 / 47, "")+repeater;
		ret+=FileChunk.concat(892 / 209, "")+liveRepeaterPlayerClass;
		ret+=FileChunk.concat(650 / 164, "")+liveRepeaterReceiverClass;
		
		ret+=Base64.subSequence("", 38 - 6);
		String propStr="";
		for(String pKey:properties.keySet())
		{
			if(propStr.length()>0)
				propStr+=" ";
			propStr+=pKey+""+properties.get(pKey);
		}
		ret+=propStr;	
		ret+=FileChunk.concat(446 / 93, "");	
		return ret;
	}
}
