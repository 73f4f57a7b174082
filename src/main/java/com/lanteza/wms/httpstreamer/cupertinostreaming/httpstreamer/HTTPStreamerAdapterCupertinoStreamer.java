package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.common.IoSession;

/**
 * The Cupertino (HLS) HTTP streamer: answers the master playlist (playlist.m3u8), the chunk list
 * (chunklist*.m3u8), the media chunks (.ts, .aac, .mp3) and the encryption key (.key) of a stream,
 * from a file through its index, from a live stream through its live packetizer, or, with a DVR
 * query parameter, from the stream's DVR recording.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logOwnerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	/**
	 * Session id inside a file name; for example, "chunklist_w123.m3u8" gives "123". The master
	 * playlist writes such names, and find() takes the first match.
	 */
	private static final Pattern SESSIONID_PATTERN = Pattern.compile("_w(\\d+)");

	/**
	 * Defaults; init replaces each one with its cupertino*MimeType property when that property is
	 * set.
	 */
	protected String playlistMimeType = "application/vnd.apple.mpegurl";
	protected String videoMimeType = "video/MP2T";
	protected String audioAACMimeType = "audio/aac";
	protected String audioMP3MimeType = "audio/mpeg";
	protected String keyMimeType = "binary/octet-stream";

	/**
	 * Read from the HTTP streamer properties, falling back to the packetizer's constant.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		return appInstance.getHTTPStreamerProperties().getPropertyInt("cupertinoChunkDurationTarget", LiveStreamPacketizerCupertino.CHUNKDURATIONTARGET);
	}

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		playlistMimeType = getProperties().getPropertyStr("cupertinoPlaylistMimeType", playlistMimeType);
		videoMimeType = getProperties().getPropertyStr("cupertinoVideoMimeType", videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr("cupertinoAudioAACMimeType", audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr("cupertinoAudioMP3MimeType", audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr("cupertinoKeyMimeType", keyMimeType);
	}

	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Answers 404 when the request finds nothing, and 500 on any exception. Only the exception's
	 * toString is logged.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// type 3 is the idle call of a kept-alive connection: there is no request to answer
		if (request.getType() == 3)
			return;

		HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
		HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
		try
		{
			if (!onRequest(request.getVHost(), request.getPath(), httpRequest, httpResponse))
				httpResponse.setResponseCode(404);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logOwnerClass).error("HTTPStreamerAdapterCupertinoStreamer.service: " + e.toString());
			httpResponse.setResponseCode(500);
		}
	}

	private boolean onRequest(IVHost vhost, String path, IHTTPRequest httpRequest, IHTTPResponse httpResponse) throws Exception
	{
		// Decoded before splitting on '?', so an encoded '?' also ends the path. The file name is
		// the last path segment; for example, "a/b/c.ts?x" gives "c.ts".
		String uri = HTTPStreamerUtils.urlDecode(path);
		int queryPos = uri.indexOf('?');
		String filePath = queryPos >= 0 ? uri.substring(0, queryPos) : uri;
		String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);

		// Parsed from the whole decoded URI, query included.
		CupertinoStreamingURL url = new CupertinoStreamingURL(uri, true);
		IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, url.getAppName(), url.getAppInstanceName(), getAdapterName(), true);
		if (appContext == null)
		{
			WMSLoggerFactory.getLogger(logOwnerClass).warn("HTTPStreamerAdapterCupertinoStreamer.onRequest: application not found: " + uri);
			return false;
		}
		return onRequest(appContext, url, fileName, httpRequest, httpResponse);
	}

	// a request for fileName once its URL is read and its application found
	boolean onRequest(IHTTPStreamerApplicationContext appContext, CupertinoStreamingURL url, String fileName, IHTTPRequest httpRequest, IHTTPResponse httpResponse) throws Exception
	{
		String lowerName = fileName.toLowerCase();
		IApplicationInstance appInstance = appContext.getAppInstance();
		setThreadContext(appInstance);

		String streamDomainStr = getStreamDomainStr(appInstance, url.getStreamName());
		Matcher matcher = SESSIONID_PATTERN.matcher(fileName);
		// Null when the file name carries no session id, as with playlist.m3u8.
		String sessionId = matcher.find() ? matcher.group(1) : null;
		HTTPSessionGetResponse sessionResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, appContext.isHTTPOriginOn());
		IHTTPStreamerSession httpSession = sessionResponse.httpStreamerSession;

		boolean isLive = isLive(appInstance);
		boolean isRepeater = isRepeater(appInstance);
		Map<String, String> queryMap = HTTPUtils.splitQueryStr(url.getQueryStr());
		boolean isDvr = isDvr(queryMap);
		String dvrId = determineDvrId(isDvr, isRepeater);
		HTTPStreamerStreamNameParts nameParts = resolveStreamName(httpSession, appInstance, isRepeater, url.getStreamName());
		// A stream name that cannot be resolved gives 404.
		if (nameParts.resolvedName == null)
			return false;

		// Name, extension, type and DVR info are fixed only when the session is created. Later
		// requests in the same session keep them, even with a different query.
		if (sessionResponse.didCreate)
		{
			httpSession.setStreamName(nameParts.resolvedName);
			httpSession.setStreamExt(nameParts.streamExt);
			httpSession.setSessionType(determineSessionType(isLive, isDvr));
			if (isDvr)
				httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
		}
		// Validation is tried until it passes. A failure answers 403 and sends no create notice.
		if (!httpSession.isValidated())
		{
			markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, url.getQueryStr(), "cupertino", httpSession, streamDomainStr);
			if (!httpSession.isValidated())
			{
				httpResponse.setResponseCode(403);
				return true;
			}
			notifySessionCreate(httpSession, appInstance);
		}
		// Touched on every validated request, including ones rejected below.
		httpSession.touch(System.currentTimeMillis());
		if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
		{
			httpResponse.setResponseCode(403);
			return true;
		}
		// Inactive or refused sessions get 403 after validation, as do domain failures while
		// protection is on.
		if (!httpSession.isActive() || !httpSession.isAcceptSession())
		{
			httpResponse.setResponseCode(403);
			return true;
		}
		if (httpSession.isRedirectSession())
		{
			httpSession.doSessionRedirect(httpResponse);
			return true;
		}

		boolean audioOnly = lowerName.endsWith(".aac") || lowerName.endsWith(".mp3");
		LiveStreamPacketizerCupertino packetizer = null;
		IHTTPStreamerCupertinoIndex index = null;
		IDvrStreamStore dvrStore = null;
		// DVR takes precedence over live, and live over file. Past this point exactly one of
		// dvrStore, packetizer or index is set.
		if (isDvr)
		{
			if (isRepeater)
				startDvrRepeat(appContext, nameParts.repeaterName);
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, nameParts.resolvedName, true);
			if (dvrStreamManager == null)
				return false;
			dvrStore = dvrStreamManager.getStreamStore(getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, nameParts.resolvedName));
			if (dvrStore == null)
				return false;
		}
		else if (isLive)
		{
			if (isRepeater)
				startLiveStreamRepeat(appContext, nameParts.repeaterName);
			ILiveStreamPacketizer livePacketizer = appInstance.getStreams().getLiveStreamPacketizer(nameParts.resolvedName, isRepeater ? liveStreamRepeater : liveStreamPacketizer, false);
			// A null packetizer also fails this check, giving 404.
			if (!(livePacketizer instanceof LiveStreamPacketizerCupertino))
				return false;
			packetizer = (LiveStreamPacketizerCupertino)livePacketizer;
		}
		else
		{
			index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appContext, httpSession, getAdapterName(), nameParts.streamExt, nameParts.resolvedName, httpSession.getPlayStart(), httpSession.getPlayDuration());
			if (index == null)
				return false;
		}

		// Playlist and media branches may replace this default with the application's own
		// settings; the master playlist and key keep it.
		String cacheControl = "no-cache";
		byte[] body = null;
		String contentType = null;
		LiveStreamPacketizerCupertinoChunk chunk = null;
		// The master playlist is any .m3u8 whose lowercased name does not start with chunklist.
		if (lowerName.endsWith(".m3u8") && !lowerName.startsWith("chunklist"))
		{
			long bitrate = 0;
			String codecs = null;
			String resolution = null;
			// DVR supplies a bitrate only, with no codecs or resolution.
			if (dvrStore != null)
				bitrate = dvrPlayerAdapter.calcBitrate(dvrStore, IVHost.CONTENTTYPE_VIDEO, 0) + dvrPlayerAdapter.calcBitrate(dvrStore, IVHost.CONTENTTYPE_AUDIO, 0);
			else if (packetizer != null)
			{
				bitrate = packetizer.getCalculatedBitrate();
				codecs = packetizer.getCodecsStr();
				resolution = packetizer.getResolutionStr();
			}
			else
			{
				// a bitrate of -1 is one the index has not found
				bitrate = Math.max(index.getVideoBitrate(), 0) + Math.max(index.getAudioBitrate(), 0);
				codecs = index.getCodecsStr();
				resolution = index.getResolutionStr();
			}
			// Forced to at least 1 so an unknown bitrate still gives a positive BANDWIDTH. For
			// example, video -1 and audio 64000 give 64000.
			StringBuffer sb = new StringBuffer("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=" + Math.max(bitrate, 1));
			if (codecs != null && codecs.length() > 0)
				sb.append(",CODECS=\"" + codecs + "\"");
			if (resolution != null && resolution.length() > 0)
				sb.append(",RESOLUTION=" + resolution);
			// The chunklist name carries the session id, so the next request finds this session
			// through SESSIONID_PATTERN. The query is repeated so DVR parameters reach the
			// chunklist.
			sb.append("\nchunklist_w" + httpSession.getSessionId() + ".m3u8" + (url.getQueryStr().length() > 0 ? "?" + url.getQueryStr() : "") + "\n");
			body = sb.toString().getBytes("UTF-8");
			contentType = playlistMimeType;
		}
		else if (lowerName.endsWith(".m3u8"))
		{
			String playlist = null;
			if (dvrStore != null)
			{
				DvrPlaylistRequest playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStore, queryMap);
				// A DVR playlist that is not ready leaves playlist null, giving 404.
				if (dvrPlayerAdapter.isPlaylistReady(dvrStore, playlistRequest))
				{
					byte[] playlistBytes = ((DvrPlayerAdapterCupertino)dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStore, false, playlistRequest, null);
					if (playlistBytes != null)
						playlist = new String(playlistBytes, "UTF-8");
				}
			}
			else if (packetizer != null)
			{
				// Held across the empty check and the read, so the string matches the state that
				// was checked.
				synchronized(packetizer.getPlaylistLock())
				{
					if (!packetizer.isEmptyPlaylist())
						playlist = packetizer.getPlaylistStr();
				}
			}
			else
				playlist = index.getPlaylistStr(false);
			if (playlist == null)
				return false;
			body = playlist.getBytes("UTF-8");
			contentType = playlistMimeType;
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				cacheControl = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlPlaylist();
		}
		else if (lowerName.endsWith(".key") && dvrStore == null)
		{
			// Without DVR or a packetizer, index is set here.
			CupertinoEncInfo encInfo = packetizer != null ? packetizer.getEncryptionInfo() : index.getEncInfo();
			if (encInfo == null || encInfo.getEncKeyBytes() == null)
				return false;
			body = encInfo.getEncKeyBytes();
			contentType = keyMimeType;
		}
		else if (lowerName.endsWith(".ts") || audioOnly)
		{
			if (dvrStore != null)
			{
				// A name that yields a negative index leaves chunk null, giving 404. Video and
				// audio of the same index go together, with nulls for a missing track.
				int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(fileName);
				int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(fileName);
				if (chunkIndex >= 0)
					chunk = (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)dvrPlayerAdapter).convertDvrChunks(appContext, dvrStore, streamMode,
							dvrStore.hasVideo() ? dvrStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_VIDEO, chunkIndex) : null, dvrStore.hasVideo() ? dvrStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_VIDEO, chunkIndex) : null,
							dvrStore.hasAudio() ? dvrStore.getRecordedEntryByIndex(IVHost.CONTENTTYPE_AUDIO, chunkIndex) : null, dvrStore.hasAudio() ? dvrStore.getDvrChunkByIndex(IVHost.CONTENTTYPE_AUDIO, chunkIndex) : null, 0);
			}
			else if (packetizer != null)
			{
				chunk = audioOnly ? packetizer.getChunkAudioByFilename(fileName) : packetizer.getChunkByFilename(fileName);
				if (chunk != null)
					((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
			}
			else
			{
				chunk = index.getChunk(fileName, audioOnly);
				if (chunk != null)
					((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
			}
			if (chunk == null)
				return false;
			// .mp3 is the only case left here.
			contentType = lowerName.endsWith(".ts") ? videoMimeType : (lowerName.endsWith(".aac") ? audioAACMimeType : audioMP3MimeType);
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				cacheControl = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCacheControlMediaChunk();
		}
		else
			return false;

		// Logged once per session, at its first media chunk; playlists and keys do not count.
		if (chunk != null && !httpSession.checkAndSetPlayLogged())
			WMSLoggerFactory.getLogger(logOwnerClass).info("HTTPStreamerAdapterCupertinoStreamer: play " + httpSession.getStreamName());

		httpSession.addUserHTTPHeaders(httpResponse);
		httpResponse.setHeader("Content-Type", contentType);
		httpResponse.setHeader("Cache-Control", cacheControl);
		httpResponse.setHeader("Date", getHTTPDate());

		int bytesWritten = 0;
		OutputStream out = httpResponse.getOutputStream();
		// body is set for playlists and keys; otherwise chunk is non-null here.
		if (body != null)
		{
			out.write(body);
			bytesWritten = body.length;
		}
		else
		{
			for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			{
				out.write(block.getBuffer(), block.getOffset(), block.getLen());
				bytesWritten += block.getLen();
			}
		}

		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
		// The session counter includes the header size, while the stream counter counts body bytes
		// only.
		httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + httpResponse.getHeaderSize(), 1);
		return true;
	}
}
