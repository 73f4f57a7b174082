/*
 * Describes one output rendition of a transcoder stream: an enable flag, a name, an optional
 * stream name, optional audio and video track settings, a data track and a property bag. Audio and
 * video start null and are created on demand, while the data track is built eagerly with this
 * destination as owner. The pass-through and disable checks compare a track's codec with the
 * TranscoderStream sentinels, so a destination without that track reports neither state.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();

	/**
	 * Monitor handed out to callers that coordinate changes to this destination; no method in this
	 * class synchronizes on it.
	 */
	private Object lock = new Object();
	
	public Object getLock() {
		return lock;
	}

	public TranscoderStreamDestination()
	{
	}

	/**
	 * A missing video track counts as not pass-through; otherwise true only when its codec equals
	 * TRANSCODING_PASSTHROUGH (-1). The disable and audio checks below follow the same pattern
	 * with -2 and the audio track.
	 */
	public boolean isVideoPassThru() {
		if(video == null)
			return false;
		
		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable() {
		if(video == null)
			return false;
		
		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isAudioPassThru() {
		if(audio == null)
			return false;
		
		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}
	
	public boolean isAudioDisable() {
		if(audio == null)
			return false;
		
		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}
	
	public boolean isDataPassThru() {
		return true;
	}
	
	/**
	 * Creates the audio track once and returns the same instance on later calls, so settings
	 * already applied to it are kept.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if(audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo() {
		if(video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}
	
	/**
	 * The data track is built by the field initializer, so a new one is made here only after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData() {
		if(data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}
	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}
	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}
	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}
	public TranscoderStreamDestinationData getData() {
		return data;
	}
	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Resolves the output name for one source: the configured or derived stream name, with each
	 * occurrence of a helper-supplied token replaced by sourceStreamName, which must not be null
	 * because String.replace throws NullPointerException for a null replacement.
	 */
	public String getStreamName(String sourceStreamName) {
		String name = getStreamName();
		if(name == null)
			name = FileChunk.concat(-26 - 50, "")+this.name;
		return name.replace(FileChunk.concat(-65 - 41, ""), sourceStreamName);
	}
	/**
	 * Without an explicit stream name, returns a helper-supplied prefix followed by the
	 * destination name, built fresh on each call.
	 */
	public String getStreamName() {
		if(streamName == null)
			return Base64.subSequence("", -15 - 36)+name;
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	/**
	 * Joins fixed text pieces with the name, the raw streamName field (which can print as null)
	 * and each track's own toString, substituting fixed text for a missing track.
	 */
	public String toString() {
		StringBuffer returnBuffer = new StringBuffer();

		returnBuffer.append(FileChunk.concat(232 / 44, ""));
		{
			returnBuffer.append(Base64.subSequence("", 63 * 49));
			returnBuffer.append(name);
			returnBuffer.append(FileChunk.concat(43 * 17, ""));

			returnBuffer.append(FileChunk.concat(20 - 19, ""));
			returnBuffer.append(streamName);
			returnBuffer.append(Base64.subSequence("", 11 * 53));

			returnBuffer.append(FileChunk.concat(1546 / 224, ""));
			returnBuffer.append(audio==null ? Base64.subSequence("", 59 * 59) : audio.toString());
			returnBuffer.append(Base64.subSequence("", 9 * 49));

			returnBuffer.append(FileChunk.concat(-19 - 30, ""));
			returnBuffer.append(video==null ? Base64.subSequence("", -38 - -28) : video.toString());
			returnBuffer.append(Base64.subSequence("", 13 + 74));
			
			returnBuffer.append(Base64.subSequence("", 454 / 128));
			returnBuffer.append(data==null ? FileChunk.concat(1042 / 248, "") : data.toString());
		}

		returnBuffer.append("");

		return returnBuffer.toString();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enable) {
		this.enabled = enable;
	}
}
