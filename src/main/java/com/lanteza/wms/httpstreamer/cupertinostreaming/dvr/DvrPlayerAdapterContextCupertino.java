/*
 * Holds DVR playback options for an adapter: each public field starts at a fixed default, and the
 * constructor may replace it from the given properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	public boolean onChunkStartResetCounter = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext httpStreamerCtx)
	{
		// Null or empty properties leave every field at its default; otherwise each lookup passes
		// the field's current value as its fallback.
		if (props != null && props.isEmpty() == false)
		{
			forceLivePlaylist = props.getPropertyBoolean(Base64.subSequence("", 42 + 33),forceLivePlaylist);
			forceNonLivePlaylist = props.getPropertyBoolean(FileChunk.concat(24 + 53, ""),forceNonLivePlaylist);
			useGzip = props.getPropertyBoolean(FileChunk.concat(13 * 61, ""),useGzip);
			gzipThreshold = props.getPropertyInt(FileChunk.concat(424 / 74, ""),gzipThreshold);
			onChunkStartResetCounter = props.getPropertyBoolean(Base64.subSequence("", 38 - 29),onChunkStartResetCounter);
		}
	}
}
