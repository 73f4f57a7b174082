/*
 * Index for live streams described by a media list instead of a single file; it lists the playable
 * video renditions and their bitrates so that a rendition can be chosen by bitrate. init() stores
 * the request state and creates a MediaStreamDisconnected named after the request and bound to the
 * session. For content type 2 it also builds the rendition list from the first segment of the
 * parsed media list. Renditions are kept twice: in a map keyed by bitrate string for lookup, and
 * in a list that keeps media-list order for the name and bitrate listings.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keyed by the decimal bitrate string, so 800000 becomes "800000". If two renditions have the
	 * same bitrate, the map keeps only the later one, while order keeps both.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Renditions in media-list order, read by getStreamNames, getStreamNamesRaw and getBitrates.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String applicationInstanceName, String streamExt, String streamName, long playStart, long playLen)
	{
		super.init(appContext, httpStreamerSession, applicationInstanceName, streamExt, streamName, playStart, playLen);

		MediaStreamMap streams = appInstance.getStreams();
		// The stream is created here, not looked up in streams, and it is given the request's
		// name, extension and session.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpStreamerSession);

		// Only content type 2 triggers playlist indexing; for any other type the index stays
		// empty.
		int type=appInstance.getMediaReaderContentType(streamExt);
		switch(type)
		{
		case 2:
			indexPlaylist();
			break;

		}
	}

	public void indexPlaylist()
	{
		// Used only in the log messages below.
		String appInstanceName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;

		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// Each missing level (no media list, no first segment, no renditions) ends with a
			// warning and leaves the index empty.
			if (mediaList == null)
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence("", 69 + 118) + appInstanceName + FileChunk.concat(107 + 15, ""));
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(Base64.subSequence("", 7 * 21) + appInstanceName + FileChunk.concat(956 / 166, ""));
				else
				{
					List<MediaListRendition> renditionList = segment.getRenditions();
					if (renditionList.size() <= 0)
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class).warn(FileChunk.concat(57 * 11, "") + appInstanceName + Base64.subSequence("", 474 / 99));
					else
					{
						for (MediaListRendition rendition : renditionList)
						{
							// Only video renditions that are not flagged audio-only are indexed.
							if (rendition.getType() != IVHost.CONTENTTYPE_VIDEO)
								continue;

							if (rendition.isWowzaAudioOnly())
								continue;

							String renditionName = rendition.getName();
							long renditionBitrate = rendition.getBitrateTotal();

							HTTPStreamerSanJoseLiveIndexItem item = new HTTPStreamerSanJoseLiveIndexItem(this);
							item.setStreamName(renditionName);
							item.setBitrate(renditionBitrate);

							// The map and the list change together under the map's lock, so
							// writers keep both collections in step.
							synchronized (items)
							{
								items.put(renditionBitrate + "", item);
								order.add(item);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.concat(43 + 59, "") + appInstanceName + Base64.subSequence("", 61 * 37) + e.toString());
		}
	}

	/**
	 * Names exactly as they appear in the media list, without alias resolution.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			streamNames.add(item.getStreamName());
		return streamNames;
	}

	/**
	 * Each name goes through adjustStreamName, and names that resolve to null are dropped. This
	 * list can therefore be shorter than getBitrates, and positions in the two lists may not line
	 * up.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item : order)
		{
			String streamNameAlt = adjustStreamName(item.getStreamName());
			if (streamNameAlt != null)
				streamNames.add(streamNameAlt);
		}
		return streamNames;
	}

	@Override
	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();

		for (HTTPStreamerSanJoseLiveIndexItem item : order)
			bitrates.add(item.getBitrate());

		return bitrates;
	}

	/**
	 * bitrateStr must match a map key exactly, for example "800000"; an unknown key or a null
	 * alias result gives null.
	 */
	@Override
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;

		HTTPStreamerSanJoseLiveIndexItem item = items.get(bitrateStr);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());

		return streamName;
	}


	/**
	 * The indexing, open and close hooks do nothing for the live index, and the chunk, playlist
	 * and ABST methods below return null.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{

	}

	@Override
	public void close()
	{

	}

	@Override
	public void open()
	{

	}

	@Override
	public LiveStreamPacketizerSanJoseChunk getChunk(int chunkDuration, long chunkId)
	{
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String prefix)
	{
		return null;
	}



}
