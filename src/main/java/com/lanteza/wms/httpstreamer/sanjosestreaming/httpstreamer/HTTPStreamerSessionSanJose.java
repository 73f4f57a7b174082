/*
 * Manages one client's HTTP streaming session. It keeps a map of open indexes keyed by the
 * extended stream name, creating live or on-demand indexes on first request and closing them all
 * at shutdown. Delivered chunks update the session's stream position, and a break in VOD chunk
 * order is logged as a seek. It also remembers which names have had a first ABST request. Session
 * create and destroy events are forwarded to the application's module functions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{	
	/**
	 * Keyed by streamNameExt. Failed creations are never stored, so a later request retries.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk never counts as a seek.
	 */
	private long lastChunkIndex = -1;

    public HTTPStreamerSessionSanJose()
    {
    	super();

    	connectionHolder.setConnectionType(4);
    	setSessionProtocol(2);
    	setSessionTimeout(20000);    	
    	
    }
    
	private final void closeAllIndexes()
	{
		// Copies and clears the map under its lock, then closes the indexes outside it. Lookups
		// after the clear cannot return an index that is being closed, and a slow close does not
		// block other map access.
		List<IHTTPStreamerSanJoseIndex> tmpIndexes = new ArrayList<IHTTPStreamerSanJoseIndex>();

		synchronized(indexes)
		{
			tmpIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for(int i=0;i<tmpIndexes.size();i++)
		{
			IHTTPStreamerSanJoseIndex index = tmpIndexes.get(i);
			
			index.close();
		}
	}

    @Override
	public void shutdown()
	{
    	// Indexes are closed before base shutdown. The disconnect entry is written only for
    	// validated sessions, with logging values set just for that call and cleared afterwards.
    	closeAllIndexes();
    	super.shutdown();
		if (isValidated())
    	{
    		updateLoggingValues();
    		WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.subSequence("", 9 * 25), "disconnect", 200, getSessionId());
    		clearLoggingValues();
    	}
	}

	public boolean containsIndex(String key)
	{
		return indexes.containsKey(key);
	}
	
	/**
	 * Init, open and indexFile run in order, and any exception from them is logged as a warning. A
	 * partly built index is then closed with errors ignored and null is returned, so callers must
	 * handle null.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String key, String streamName, String streamNameExt)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean bValid = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appContext, httpSession, key, streamName, streamNameExt, 0, -1);
			index.open();
			index.indexFile(httpSession);
			bValid = true;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.concat(1144 / 208, "") + e.toString());
		}

		if (!bValid)
		{
			try
			{
				if (index != null)
					index.close();
			} catch (Exception e)
			{
			}
			index = null;
		}		
		return index;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String key, String streamName, String streamNameExt)
	{
		IHTTPStreamerSanJoseIndex index = null;
		// Returns the cached index when present; only a miss creates and stores a new live index.
		index = indexes.get(streamNameExt);
		if (index == null)
		{
			index = createIndexLive(appContext, httpSession, key, streamName, streamNameExt);
			if (index != null)
			{
				indexes.put(streamNameExt, index);
			}
		}
		return index;		
	}

	/**
	 * On a cache hit the stored index is returned whatever the timecodes are, so the time range
	 * given on the first request for a streamNameExt stays in force for that entry.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String key, String streamName, String streamNameExt, long startTimecode, long endTimecode)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appContext.getAppInstance();
		index = indexes.get(streamNameExt);
		if (index == null)
		{
			boolean bValid = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appContext, httpSession, key, streamName, streamNameExt, startTimecode, endTimecode);
				index.open();
				index.indexFile(httpSession);
				indexes.put(streamNameExt, index);
				bValid = true;
			} catch (Exception e)
			{
				// Any failure leaves bValid false, so the partial index is closed below and null
				// is returned.
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.concat(31 * 17, "") + e.toString());
			}

			if (!bValid)
			{
				try
				{
					if (index != null)
						index.close();
				} catch (Exception e)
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

    	WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1402 / 201, ""), "http (sanjose)");
    }

    @Override
    public void clearLoggingValues()
    {
    	super.clearLoggingValues();
    }

    public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				// For live chunks the position is simply the chunk's end time.
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}
	
    public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long chunkStartTime = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				// A chunk that is not the direct successor of the last one counts as a seek. For
				// example, after chunk 4, receiving chunk 7 sets the position to chunk 7's start
				// and logs a seek. The position is then moved to its end.
				if (lastChunkIndex>=0 && chunkIndex != (lastChunkIndex + 1))
				{
					setStreamPosition(chunkStartTime);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("gadryt", 18 - -2), "seek", 200, stream.getName());
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunkStartTime + chunkDuration);
			}			
		}	
	}
	
	private Set<String> firstABSTRequests = new HashSet<String>();
	
	/**
	 * Returns true until addFirstABSTRequest has been called with the same name.
	 */
	public boolean isFirstABSTRequest(String name)
	{
		boolean isFirst = true;
		synchronized(firstABSTRequests)
		{
			isFirst = !firstABSTRequests.contains(name);
		}
		return isFirst;
	}
	
	public void addFirstABSTRequest(String name)
	{
		synchronized(firstABSTRequests)
		{
			firstABSTRequests.add(name);
		}
	}

	/**
	 * Casts the given session, so it must be a HTTPStreamerSessionSanJose or a ClassCastException
	 * follows.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}

}
