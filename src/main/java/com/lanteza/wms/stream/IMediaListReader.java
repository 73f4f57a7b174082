package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Reads a media list file; MediaListReaderFactory sets its properties and MediaListReaderBase
 * keeps what init was given.
 */
public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setProperties(WMSProperties properties);
	public void open(String basePath, String mediaName);
	public MediaList getMediaList();
	public void close();

}
