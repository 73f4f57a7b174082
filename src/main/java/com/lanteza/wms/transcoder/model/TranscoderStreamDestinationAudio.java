/*
 * Holds the audio settings of one destination: a map of encoding parameters and a flag for logging
 * them, on top of the codec, implementation and bitrate kept by the inherited base. init runs the
 * base setup first and then reads the logging flag from the owning destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// The current value is passed as the default, so the flag stays false unless the
		// destination's properties set it.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.subSequence("", 37 * 55), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}
	
	public Map<String,String> getEncodingParameters() {
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination) {
		super();
		this.destination = destination;
	}
	
	public String toString() {
		StringBuffer returnBuffer = new StringBuffer();
		
		returnBuffer.append(FileChunk.concat(951 / 137, ""));
		returnBuffer.append(Base64.subSequence("", 225 / 55));
		// A pass-through codec prints as fixed text instead of going through
		// FLVUtils.audioCodecToString.
		returnBuffer.append(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.subSequence("", -35 - -63) : FLVUtils.audioCodecToString(codec));
		returnBuffer.append(Base64.subSequence("", 55 * 39));
		
		returnBuffer.append(FileChunk.concat(47 - 31, ""));
		returnBuffer.append(implementation);
		returnBuffer.append(Base64.subSequence("", 8 - -22));
		
		returnBuffer.append(FileChunk.concat(785 / 219, ""));
		returnBuffer.append(bitrate);		
		returnBuffer.append("");
		
		return returnBuffer.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
