/*
 * Holds a stream name together with its live stream packetizer and repeater settings; toString
 * joins the three values with constant separators. The fields are package-private and
 * unsynchronized, so code in the same package may set them directly.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;

public class MediaCasterStreamId {
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		return com.lanteza.util.Base64.subSequence("", 44+115) + name + com.lanteza.io.FileChunk.concat((-40-19), "") + liveStreamPacketizer + com.lanteza.io.FileChunk.concat((-36+126), "") + liveStreamRepeater + "";
	}
}
