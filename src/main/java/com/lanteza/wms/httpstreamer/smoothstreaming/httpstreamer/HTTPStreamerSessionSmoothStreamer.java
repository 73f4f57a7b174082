/*
 * Represents one Smooth Streaming HTTP client session. It caches one open index per extension key,
 * holds an optional live playlist, and fires the module create and destroy callbacks for this
 * session type. getIndex builds an index lazily under a lock on the map and caches it only after
 * init, open and indexFile all succeed. shutdown closes every cached index before the base
 * shutdown runs, then writes a disconnect log entry if the session was validated.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the extension argument of getIndex, not by stream name, so a session holds at most
	 * one index per extension; access is guarded by synchronizing on this map.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	/**
	 * Every new session gets connection type 3, session protocol 0 and a session timeout of 50000.
	 */
	public HTTPStreamerSessionSmoothStreamer()
	{
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		this.setSessionTimeout(50000);
	}    

	/**
	 * Copies and clears the map under the lock, then closes each index outside it, so no close
	 * call holds the lock and later getIndex calls start from an empty map.
	 */
	private final void closeIndexes()
	{      
		List<IHTTPStreamerSmoothStreamerIndex> indexesList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			indexesList.addAll(indexes.values());
			indexes.clear();
		}
		Iterator<IHTTPStreamerSmoothStreamerIndex> entries = indexesList.iterator();
		while (entries.hasNext())
		{
			IHTTPStreamerSmoothStreamerIndex entry = entries.next();
			entry.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		// Indexes are closed before super.shutdown. The disconnect entry is written afterwards,
		// only for validated sessions, and sits between setting and clearing the global log
		// values.
		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.subSequence("", 6 + 70), "disconnect" , 200, getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String indexId)
	{
		return indexes.containsKey(indexId);
	}

	/**
	 * Returns the cached index for extension if there is one; otherwise it builds, opens and
	 * indexes a new one. On any exception the partly built index is closed, errors from that close
	 * are ignored, and null is returned, so callers must handle null. streamName, startTime and
	 * endTime matter only when an extension is first created; later calls get the cached index
	 * whatever values they pass.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamName, String extension, long startTime, long endTime)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();

		synchronized(indexes)
		{
			IHTTPStreamerSmoothStreamerIndex smoothStreamerIndex = indexes.get(extension);

			if (smoothStreamerIndex == null)
			{
				boolean isValid = false;

				try
				{
					int mediaReaderContentType = appInstance.getMediaReaderContentType(streamName);

					// Content type 2 selects the playlist-backed index; any other value uses the
					// file-backed one.
					if (mediaReaderContentType == 2)
						smoothStreamerIndex = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						smoothStreamerIndex = new HTTPStreamerSmoothStreamerIndexFile();

					smoothStreamerIndex.init(httpSession, appContext, streamName, extension, startTime, endTime);
					smoothStreamerIndex.open();
					smoothStreamerIndex.indexFile();
					// Stored only after indexFile succeeds, so a failed index never enters the
					// cache and the next call for this extension tries again.
					indexes.put(extension, smoothStreamerIndex);

					isValid = true;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.concat(43 * 19, "") + e.toString());
					e.printStackTrace();
				}

				if (!isValid)
				{
					try
					{
						if (smoothStreamerIndex != null)
							smoothStreamerIndex.close();
					}
					catch (Exception e)
					{}

					smoothStreamerIndex = null;
				}
			}

			return smoothStreamerIndex;
		}
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a fixed protocol label to the global log values after the base class has set its
		// own.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(64 + 83, ""), "http (smooth)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist streamingLivePlaylist)
	{
		this.livePlaylist = streamingLivePlaylist;
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentData)
	{
		
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentData)
	{
		
	}

	/**
	 * The cast requires httpSession to be a HTTPStreamerSessionSmoothStreamer; any other session
	 * type throws ClassCastException, and the destroy callback below does the same.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
