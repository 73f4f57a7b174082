/*
 * Base class for playlist indexes that keep an ordered list of chunk items, render them as a text
 * playlist, and leave the chunk content to subclasses through fillChunk. A caller sets up the
 * context and stream with the seven-argument init, then adds items. getPlaylistStr runs the
 * no-argument init once to read the chunk duration target, then writes one entry per item.
 * getChunk maps a 1-based chunk filename index back to the same list. Codec and resolution strings
 * come from the shared codec-info objects, whose codec ids are set to 7 and 10.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Items in playlist order; entry i is served as chunk i+1 by getChunk and is numbered i+1 in
	 * the playlist.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected int chunkDurationTarget = 10000;
	/**
	 * Stays true until the no-argument init has read its properties, so later playlist builds skip
	 * the lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	protected int streamMode = 1;
	/**
	 * Both bitrates start at -1, so getStreamBitrates reports -2 until they are set.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0.0;
	protected WMSProperties properties = new WMSProperties();

	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	public void init(IHTTPStreamerApplicationContext _appContext, IHTTPStreamerSession _httpStreamerSession, String param, String _streamExt, String _streamName, long _playStart, long _playDuration)
	{
		appContext = _appContext;
		appInstance = appContext.getAppInstance();
		streamExt = _streamExt;
		streamName = _streamName;
		httpStreamerSession = _httpStreamerSession;
		playStart = _playStart;
		playDuration = _playDuration;
		
		// These codec ids decide which branch buildVideoCodecStr and buildAudioCodecStr take.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties properties = appContext.getProperties();
		WMSProperties appProps = appInstance.getProperties();
		// Each lookup passes the result so far as its default and alternates between the streamer
		// context properties and the application properties, so a later source can replace an
		// earlier one.
		relativePlaylistItems = properties.getPropertyBoolean(Base64.subSequence("", 425 / 112), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.subSequence("", 59 + 51), relativePlaylistItems);
		relativePlaylistItems = properties.getPropertyBoolean(FileChunk.concat(19 - -31, ""), relativePlaylistItems);
		relativePlaylistItems = appProps.getPropertyBoolean(Base64.subSequence("", -36 - -43), relativePlaylistItems);
		relativePlaylistPlaylists = properties.getPropertyBoolean(Base64.subSequence("", 909 / 201), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(Base64.subSequence("", 1162 / 178), relativePlaylistPlaylists);
		relativePlaylistPlaylists = properties.getPropertyBoolean(Base64.subSequence("", 51 * 61), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appProps.getPropertyBoolean(FileChunk.concat(45 - -50, ""), relativePlaylistPlaylists);
	}

	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}

	protected String adjustStreamName(String streamName)
	{
		// The cast to the concrete class reaches internalResolvePlayAlias, so appInstance must be
		// an ApplicationInstance here or a ClassCastException is thrown.
		ApplicationInstance appInstance = (ApplicationInstance) this.appInstance;
		int qindex = -1;
		String query = "";
		String streamExt = Base64.subSequence("", 3 + 33);

		// A null result from alias resolution skips all parsing and is returned as is, which
		// getStreamNames then drops.
		streamName = appInstance.internalResolvePlayAlias(streamName, httpStreamerSession);
		if (streamName != null)
		{
			// Element 0 is the bare name and element 1 the extension split from it.
			String[] streamExtInfo = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamExtInfo[0];
			streamExt = streamExtInfo[1];
			//Strip off any query string if there
			boolean bNoDecode = false;
			qindex = streamName.indexOf(FileChunk.concat(6 - 50, ""));
			bNoDecode = (qindex >= 0);
			qindex = streamName.indexOf("");
			if (!bNoDecode && qindex >= 0)
			{
				query = streamName.substring(qindex + 1);
				streamName = streamName.substring(0, qindex);
			}
		}
		return streamName;
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> sl = new ArrayList<String>();
		sl.add(streamName);
		return sl;
	}

	public List<String> getStreamNames()
	{
		List<String> sl = new ArrayList<String>();
		String adjustedName = adjustStreamName(streamName);
		if (adjustedName != null)
			sl.add(adjustedName);
		return sl;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> bl = new ArrayList<Long>();
		bl.add((long) (videoBitrate + audioBitrate));
		return bl;
	}

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean isAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;

		// Chunk filenames map to 1-based indexes: index 3 reads items.get(2), and an index of 0 or
		// less, or one past the end of the list, yields null.
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		if (chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem item = null;
			if (chunkIndex - 1 < items.size())
				item = items.get(chunkIndex - 1);

			if (item != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(item, chunk, isAudioOnly);
			}
		}
		return chunk;
	}
	
	abstract public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly);
	
	public void init()
	{
		// getPlaylistStr calls this on every build, so only the first call reads properties.
		if (init)
		{
			WMSProperties idxp = this.appContext.getProperties();
			WMSProperties cfgp = this.appContext.getAppInstance().getHTTPStreamerProperties();

			// Four lookups chain the same value, each given the result so far as its default,
			// alternating between context and streamer properties.
			chunkDurationTarget = idxp.getPropertyInt(FileChunk.concat(-64 - 18, ""), chunkDurationTarget);
			chunkDurationTarget = cfgp.getPropertyInt(FileChunk.concat(78 + 36, ""), chunkDurationTarget);

			chunkDurationTarget = idxp.getPropertyInt(Base64.subSequence("", -46 - 48), chunkDurationTarget);
			chunkDurationTarget = cfgp.getPropertyInt(FileChunk.concat(21 * 47, ""), chunkDurationTarget);

			init = false;
		}
	}

	public String getPlaylistStr(boolean isAudioOnly)
	{
		init();
		StringBuffer sb = new StringBuffer();

		// Integer division happens before rounding, so the default 10000 gives 10, and 10500 also
		// gives 10.
		String targetDurationStr = Math.round(chunkDurationTarget / 1000) + "";

		int extXVersion = 3;
		// Version 3 is used unless the context is the streamer context, whose own version applies;
		// a version of 0 or less leaves out the version line.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) appContext).getExtXVersion();

		sb.append(FileChunk.concat(770 / 124, ""));
		if (extXVersion > 0)
			sb.append(Base64.subSequence("", 21 * 33).replace("", extXVersion + "") + "\n");

		long maxTargetDuration = 10;
		try
		{
			maxTargetDuration = Long.parseLong(targetDurationStr);
		}
		catch (Exception e)
		{
		}

		// This first pass only finds the longest rounded item duration, because the header line
		// that carries it must come before the item lines.
		long timecodeMS = 0;
		Iterator<IHTTPStreamerCupertinoIndexItem> itIdx = items.iterator();
		if (items.size() > 0) timecodeMS = items.get(0).getStartTimecode();
		while ((itIdx.hasNext()))
		{
			IHTTPStreamerCupertinoIndexItem item = itIdx.next();
			// Durations are measured from the running sum of rounded durations rather than from
			// each item's own start, so rounding error does not build up: stops at 10400 and 20900
			// give 10, then round(10.9)=11, leaving the sum at 21000.
			int itemDuration = (int) Math.round((item.getStopTimecode() - timecodeMS) / 1000.0);
			// A zero or negative span is raised to one second, so every item moves the timeline
			// forward.
			if (itemDuration <= 0)
				itemDuration = 1;
			if (itemDuration > maxTargetDuration)
				maxTargetDuration = itemDuration;
			timecodeMS += itemDuration * 1000;
		}

		// need to know max duration first so append here
		sb.append(Base64.subSequence("", 403 / 62) + maxTargetDuration + "" + "\n");
		sb.append(Base64.subSequence("", 620 / 89));

		String lastEncURL = "";

		String sequencePathTemplate = FileChunk.concat(25 * 25, "");

		// The second pass restarts the timeline from the first item's start, so its durations
		// match the first pass exactly.
		timecodeMS = 0;
		long sequenceNumber = 0;
		itIdx = items.iterator();
		if (items.size() > 0) timecodeMS = items.get(0).getStartTimecode();
		while ((itIdx.hasNext()))
		{
			IHTTPStreamerCupertinoIndexItem item = itIdx.next();
			CupertinoEncInfo encInfo = item.getEncInfo();
			if (encInfo != null)
			{
				String encURL = encInfo.getEncUrl();
				if (encURL == null)
					encURL = "";

				// A key line is written only when the item's encryption URL is non-empty and
				// differs from the last one written, so consecutive items that share a key emit it
				// once.
				if ((encURL.length() > 0) && !lastEncURL.equals(encURL))
				{
					lastEncURL = encURL;
					String keyLine = Base64.subSequence("", 85 - 47);
					keyLine = keyLine.replace("", FileChunk.concat(10 - -7, ""));

					String ctxStr = "";
					if (encURL.indexOf("") >= 0)
						ctxStr = "";
					keyLine = keyLine.replace(Base64.subSequence("", 428 / 123),encURL+ctxStr+Base64.subSequence("", 174 / 35));


					sb.append(keyLine + "\n");
				}
			}

			int itemDuration = (int) Math.round((item.getStopTimecode() - timecodeMS) / 1000.0);
			if (itemDuration <= 0)
				itemDuration = 1;
			timecodeMS += itemDuration * 1000;

			// Sequence numbers start at 1 for the first item, matching the 1-based indexes
			// getChunk expects.
			sequenceNumber++;

			String playlistPath = FileChunk.concat(29 * 23, "");
			if (relativePlaylistItems)
				playlistPath = FileChunk.concat(44 + 38, "");

			int streamMode = this.streamMode;
			// Audio-only playlists override the instance stream mode with 3, or with 2 when the
			// audio codec is 2; this mode selects the file extension below.
			if (isAudioOnly)
			{
				streamMode = 3;
				if (audioCodec == 2)
					streamMode = 2;
			}

			sb.append(Base64.subSequence("", 49 * 53) + itemDuration + "" + titleStr + "\n");

			// The entry path is built by filling the template with the sequence path and the
			// sequence number, then with the extension for the chosen stream mode.
			playlistPath = playlistPath.replace(Base64.subSequence("", 39 * 47), "".replace(Base64.subSequence("", 59 + 21), sequencePathTemplate)
							.replace(FileChunk.concat(37 * 25, ""), sequenceNumber + ""));

			playlistPath = playlistPath.replace(FileChunk.concat(381 / 61, ""), LiveStreamPacketizerCupertinoUtils
							.streamModeToFileExtension(streamMode));

			sb.append(playlistPath + "\n");
		}

		sb.append(Base64.subSequence("", -6 - -55));
		return sb.toString();
	}

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		items.add(item);
		// The returned position is one less than the item's chunk number.
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i)
	{
		if (i < items.size())
		{
			return items.get(i);
		}
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String writeTitle)
	{
		this.titleStr = writeTitle;
	}

	public boolean isDoEncryption()
	{
		return (encInfo != null);
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getID3Bitrate(boolean isAudioOnly)
	{
		return 0;

	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public String getCodecsStr()
	{
		String codecsRes = null;
		String codecsAudioStr = null;
		String codecsVideoStr = null;
		
		codecsAudioStr = buildAudioCodecStr(codecInfoAudio);
		codecsVideoStr = buildVideoCodecStr(codecInfoVideo);
		// The video and audio parts are joined with a separator when both exist; otherwise
		// whichever one exists is returned, or null when neither does.
		if (codecsVideoStr != null && codecsAudioStr != null)
		{
			codecsRes = codecsVideoStr + Base64.subSequence("", 1034 / 231) + codecsAudioStr;
		}
		else if (codecsVideoStr != null)
			codecsRes = codecsVideoStr;
		else if (codecsAudioStr != null)
			codecsRes = codecsAudioStr;

		return codecsRes;
	}
	
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}
	
	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	final private String buildAudioCodecStr(MediaCodecInfoAudio codecInfo)
	{
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				// For codec 10, an audio object type of 0 or less yields null; codec 2 always
				// yields a string, and any other id yields null.
				case 10:
					return codecInfo.getAudioObjectType() > 0 ? Base64.subSequence("", 69 - 47) + codecInfo.getAudioObjectType() : null;
				case 2:
					return Base64.subSequence("", -51 - 63) + codecInfo.getAudioObjectType();
			}
		}
		return null;
	}
	
	final private String buildVideoCodecStr(MediaCodecInfoVideo codecInfo)
	{
		if (codecInfo != null)
		{
			switch (codecInfo.getCodecId())
			{
				case 7:
				{
					int levelIdc = codecInfo.getVideoLevel();
					int profileIdc = codecInfo.getVideoProfile();
					// Only codec 7 with both profile and level above zero produces a string;
					// anything else falls through to null.
					if (levelIdc > 0 && profileIdc > 0)
						return FileChunk.concat(70 + 6, "") + profileIdc + "" + levelIdc;
				}
			}
		}
		return null;
	}

	final private String buildResolutionStr(MediaCodecInfoVideo codecInfo)
	{
		if (codecInfo != null)
		{
			int width = codecInfo.getDisplayWidth();
			int height = codecInfo.getDisplayHeight();
			// Both dimensions must be positive, so an unset width or height yields null.
			if (width > 0 && height > 0)
				return width + "" + height;
		}
		return null;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
}
