/*
 * Tracks one HTTP streaming session and the media indexes it opens. getIndex builds an index for a
 * path, notifying the application context's VOD listeners after each stage, and caches it under
 * the masterSegments string so later requests reuse it. shutdown empties that cache, closing each
 * index and announcing its destruction, before the base session shuts down. logLiveChunk and
 * logVODChunk move the stream position to the end of each delivered chunk under the base class
 * lock; the VOD variant also treats a gap in chunk numbers as a seek. The two notify methods pass
 * session creation and destruction to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Holds fully opened and indexed indexes, keyed by masterSegments. getIndex fills it and
	 * closeIndexes empties it.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexCache = new HashMap<String, IHTTPStreamerCupertinoIndex>();

	/**
	 * Index of the previous VOD chunk. The starting value of -1 means no chunk has been seen, so
	 * the first chunk is never reported as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
		// The values are copied and the map is cleared while its monitor is held. Closing and
		// listener calls then run outside that lock.
		List<IHTTPStreamerCupertinoIndex> list = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexCache)
		{
			list.addAll(indexCache.values());
			indexCache.clear();
		}
		IHTTPStreamerApplicationContext appCtx = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);
		for(IHTTPStreamerCupertinoIndex index : list)
		{
			index.close();
			// When no application context is found, indexes are still closed but listeners get no
			// destroy notification.
			if(appCtx != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnDestroy(index);
		}
	}
	
	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
		// Only validated sessions write the disconnect line. Logging values are set just before it
		// and cleared just after, so the line carries this session's values.
		if (isValidated()){
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.subSequence("", -27 - -31), "disconnect", 200, this.getSessionId());	
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String stsppath)
	{
		return indexCache.containsKey(stsppath);
	}
	
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String adapterName, String stsppath, String masterSegments, IHTTPStreamerSession httpSession)
	{
		boolean result = false;
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		try
		{
			// content type 2 is a playlist
			if(appInstance.getMediaReaderContentType(stsppath) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();
			// The probe index covers start 0 to end -1 and is never indexed or cached. Success
			// means init, open and close all completed without an exception.
			index.init(appCtx, httpSession, adapterName, stsppath, masterSegments, 0, -1);
			index.open();
			index.close();
			// Clearing the reference after the normal close means the cleanup block below closes
			// only an index that an exception left open.
			index = null;
			result = true;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(Base64.subSequence("", 55 * 55) + ex.toString());
		}
		try
		{
			if (index != null){
				index.close();
				index = null;
				
			}
		}
		catch(Exception ex)
		{
		}
		return result;
	}
	
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String adapterName, String stsppath, String masterSegments, long startIndex, long endIndex)
	{
		IHTTPStreamerCupertinoIndex index = null;
		IApplicationInstance appInstance = appCtx.getAppInstance();
		// On a cache hit the cached index is returned as is, whatever stsppath, startIndex or
		// endIndex were passed.
		index = indexCache.get(masterSegments);
		if (index == null)
		{
			boolean indexOpen = false;
			try
			{

				if (appInstance.getMediaReaderContentType(stsppath) == 2)
					index = new HTTPStreamerCupertinoIndexPlaylist();
				else
					index = new HTTPStreamerCupertinoIndexFile();
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnCreate(index, appCtx, httpSession, adapterName, stsppath, masterSegments);
				// Stage order is create, init, open, indexFile, then cache. A listener is notified
				// after each stage. An exception from any stage or listener leaves indexOpen
				// false.
				index.init(appCtx, httpSession, adapterName, stsppath, masterSegments, startIndex, endIndex);
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnInit(index, appCtx, httpSession, adapterName, stsppath, masterSegments);
				index.open();
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnOpen(index, appCtx, httpSession, adapterName, stsppath, masterSegments);
				index.indexFile(httpSession);
				indexCache.put(masterSegments, index);
				((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).notifyVODListenerOnIndex(index, appCtx, httpSession, adapterName, stsppath, masterSegments);
				indexOpen = true;
			} catch (Exception er)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn(FileChunk.concat(33 - 21, "") + er.toString());
			}
			// On failure any partly built index is closed, any error from that close is ignored,
			// and the caller receives null.
			if (!indexOpen)
			{
				try
				{
					if (index != null)
						index.close();
				} catch (Exception er)
				{
				}
				index = null;
			}
		}
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a global log value that names this session's protocol.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 51 - 24), "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(super.lock)
			{
				// The position becomes the chunk's end time. For example, start 10000 and duration
				// 6000 give 16000.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(super.lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long startTimecode = chunk.getStartTimecode();
				long duration = chunk.getDuration();
				// With a last index of 4, chunk 5 only advances the position. Chunk 9 first sets
				// the position to its start time and logs a seek, then advances to its end.
				if (lastChunkIndex >= 0 && chunkIndex != (lastChunkIndex + 1))
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, Base64.subSequence("", 15 + 59), "seek", 200, stream.getName());
				}
				lastChunkIndex = chunkIndex;
				setStreamPosition(startTimecode + duration);
			}
		}
	}
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast requires the session to be an HTTPStreamerSessionCupertino; any other type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}
}
