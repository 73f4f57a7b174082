/*
 * Holds the state shared by the index implementations of IHTTPStreamerSanJoseIndex: the
 * application context and instance, the stream name and extension, the HTTP session, the play
 * window and the chunk duration target. The seven-argument init stores the request values and must
 * run before the no-argument init, because the no-argument init reads appContext to load the chunk
 * duration target from properties, and it does so only once. Subclasses build their rendition
 * items from these fields. adjustStreamName gives them a name with the play alias resolved and the
 * extension and options removed.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{

	/**
	 * Cleared by the first no-argument init, so the property lookups run only once per index.
	 */
	protected boolean init = true;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default chunk duration target, kept when none of the four properties read in init() is set.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560;

	protected long playStart = 0;
	protected long playDuration = -1;

	protected TranscoderVODSession transcoderSession = null;

	class ABSTCacheItem
	{
		int id = 0;
		String value = null;
		public ABSTCacheItem(int id, String value)
		{
			this.id = id;
			this.value = value;
		}
	}

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String applicationInstanceName, String streamExt, String streamName, long playStart, long playLen)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playLen;
	}

	/**
	 * Resolves the play alias for the session, splits off the extension with decodeStreamExtension
	 * and keeps only the base name. It returns null when the alias resolves to null, so callers
	 * must check the result. The cast requires appInstance to be an ApplicationInstance; any other
	 * implementation throws ClassCastException.
	 */
	protected String adjustStreamName(String streamName)
	{
		String streamNameSuffix = "";
		String streamNameSuffixDelim = Base64.subSequence("", -25 - -15);
		String streamNameAlt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,httpStreamerSession);
		if (streamNameAlt!=null)
		{
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameAlt, streamNameSuffixDelim);
			streamNameAlt = streamNameParts[0];
			String streamNameExt = streamNameParts[1];

			boolean containsMarker = streamNameAlt.indexOf(Base64.subSequence("", 731 / 106))>=0;
			int optionsIdx = streamNameAlt.indexOf("");

			// cut the name at the first delimiter unless the marker is present
			if (!containsMarker && optionsIdx>=0)
			{
				String options = streamNameAlt.substring(optionsIdx + 1);
				String streamNameAltNew = streamNameAlt.substring(0,optionsIdx);

				streamNameAlt = streamNameAltNew;
			}

		}

		return streamNameAlt;
	}

	@Override
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public void init()
	{
		if (init)
		{
			WMSProperties properties = appContext.getProperties();
			WMSProperties instanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			// Each lookup passes the current value as its default, so the last of the four keys
			// that is set wins, and if none is set the field default stays.
			chunkDurationTarget = properties.getPropertyInt(Base64.subSequence("", 1251 / 197), chunkDurationTarget);
			chunkDurationTarget = instanceProperties.getPropertyInt(FileChunk.concat(44 - -56, ""), chunkDurationTarget);
			chunkDurationTarget = properties.getPropertyInt(FileChunk.concat(96 - 87, ""), chunkDurationTarget);
			chunkDurationTarget = instanceProperties.getPropertyInt(FileChunk.concat(25 * 7, ""), chunkDurationTarget);

			init = false;
		}
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}


	/**
	 * Only stored and returned here; nothing in this class checks a size against it.
	 */
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}

	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize=maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public String xmlCleanStr(String value)
	{
		if (value==null)
			return value;

		return value;
	}

	@Override
	public long getPlayStart()
	{
		return playStart;
	}

	@Override
	public void setPlayStart(long playStart)
	{
		this.playStart=playStart;
	}

	@Override
	public long getPlayDuration()
	{
		return playDuration;
	}

	@Override
	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	/**
	 * Stays null in this class, which never assigns it.
	 */
	@Override
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}





}
