/*
 * Opens a media list through a reader chosen by name and returns its MediaList. A disconnected
 * stream is created, named after the media and bound to the HTTP streamer session, so the reader
 * has a stream context to initialise against.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class MediaListUtils 
{
	/**
	 * Returns null when the factory finds no reader for readerName; the calls run in order init,
	 * open, getMediaList and then close, because the list is taken from the reader while it is
	 * open.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String mediaName, String readerName, IHTTPStreamerSession httpStreamerSession)
	{
		MediaList mediaList=null;
		
		IVHost vhost = appInstance.getVHost();
		MediaStreamMap streams = appInstance.getStreams();

		IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), readerName);
		if(reader!=null)
		{
			IMediaStream stream = new MediaStreamDisconnected();
			// The placeholder stream is registered with the application's stream map, using 0 and
			// an empty property set.
			stream.init(streams, 0, new WMSProperties());
			
			stream.setHTTPStreamerSession(httpStreamerSession);
			stream.setName(mediaName, null, readerName, null, 0.0, -1.0, 1);
			String storageDir = appInstance.getStreamStoragePath();
	    	
	    	reader.init(appInstance, stream, readerName, storageDir, mediaName, httpStreamerSession);
	    	reader.open(storageDir, mediaName);
	    	mediaList=reader.getMediaList();	    	
	    	reader.close();
		}
	
		return mediaList;
	}
}
