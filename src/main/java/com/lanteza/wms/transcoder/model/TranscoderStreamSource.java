/*
 * Holds the input-side settings of one transcoder stream: separate audio, video and data source
 * objects plus free-form properties and a logStop flag. init passes the stream to the audio, video
 * and data parts, in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource {
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	
	/**
	 * The video part reads its logging option from these properties during init, so they must be
	 * filled in before init runs.
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;
	
	public TranscoderStreamSource() {
	}
	
	public void init(TranscoderStream transcoderStream) {
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
	}
	
	public WMSProperties getProperties() {
		return properties;
	}
	
	public String toString() {
		String out = FileChunk.concat(62 - 41, "");
		return out;
	}
	
	public TranscoderStreamSourceAudio getAudio() {
		return audio;
	}
	public TranscoderStreamSourceVideo getVideo() {
		return video;
	}

	public TranscoderStreamSourceData getData() {
		return data;
	}
	
	public boolean isLogStop() {
		return logStop;
	}
	public void setLogStop(boolean logStop) {
		this.logStop = logStop;
	}
}
