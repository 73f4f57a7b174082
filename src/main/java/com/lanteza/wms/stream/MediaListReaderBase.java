package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Holds what a media list reader is opened with; subclasses read the list file.
 */
public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpSession = null;
	protected String mediaExtension = null;
	protected String basePath = null;
	protected String mediaName = null;
	/**
	 * A lock object for subclasses; nothing in this class synchronizes on it.
	 */
	protected Object lock = new Object();

	/**
	 * Only stores its arguments, nulls included; reading the list is left to subclasses.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.mediaExtension = mediaExtension;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.httpSession = httpSession;
	}
}
