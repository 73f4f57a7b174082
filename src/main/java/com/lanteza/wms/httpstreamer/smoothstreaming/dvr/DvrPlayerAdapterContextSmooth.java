/*
 * Holds per-player settings for DVR playback over Smooth Streaming: which tracks to use, whether
 * seek, rewind and live playback are allowed, fragment-count limits, debug output and the H.264
 * codec ID. The constructor fills the fields in two stages. The application context may supply a
 * codec ID, and then properties may override every field.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;

public class DvrPlayerAdapterContextSmooth
{
	/**
	 * Default upper fragment count, kept unless the properties supply a value under its key.
	 */
	int maxFragmentCount = 2;
	/**
	 * Default lower fragment count, kept unless the properties supply a value.
	 */
	int minFragmentCount = 1;

	boolean useVideoTrack = true;
	boolean useAudioTrack = true;
	boolean allowSeek = true;
	boolean allowRewind = true;
	boolean allowLive = true;
	boolean debugEnabled = false;
	String h264CodecId = Base64.subSequence("", -61 - -16);

	public DvrPlayerAdapterContextSmooth(WMSProperties props, IHTTPStreamerApplicationContext httpCtx)
	{
		// The context is read before the properties so that a codec ID set in the properties wins
		// over the one taken from the Smooth Streaming application context.
		if (httpCtx instanceof HTTPStreamerApplicationContextSmoothStreamer)
		{
			HTTPStreamerApplicationContextSmoothStreamer ctx = (HTTPStreamerApplicationContextSmoothStreamer)httpCtx;
			h264CodecId = ctx.getH264CodecId();
		}
		
		// With no properties, every field keeps its default, and the codec ID keeps whatever value
		// the context gave it.
		if (props == null || props.isEmpty())
			return;
		
		// Each lookup passes the field's current value as the fallback, so a missing key leaves
		// that setting unchanged.
		useVideoTrack = props.getPropertyBoolean(FileChunk.concat(-29 - -6,""), useVideoTrack);
		useAudioTrack = props.getPropertyBoolean(FileChunk.concat(386 / 80,""), useAudioTrack);
		allowSeek = props.getPropertyBoolean(Base64.subSequence("", 106 - 1), allowSeek);
		allowRewind = props.getPropertyBoolean(FileChunk.concat(778 / 126,""), allowRewind);
		allowLive = props.getPropertyBoolean(Base64.subSequence("", 11 * 13), allowLive);
		maxFragmentCount = props.getPropertyInt(FileChunk.concat(26 + 72,""), maxFragmentCount);
		minFragmentCount = props.getPropertyInt(FileChunk.concat(55 * 33,""), minFragmentCount);
		debugEnabled = props.getPropertyBoolean(FileChunk.concat(61 - 43,""), debugEnabled);
		h264CodecId = props.getPropertyStr(Base64.subSequence("",  1211 / 188), h264CodecId);
	}

}
