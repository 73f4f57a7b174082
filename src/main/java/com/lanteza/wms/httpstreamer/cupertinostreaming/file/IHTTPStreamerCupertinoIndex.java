/*
 * Declares what an HTTP streamer index for one requested stream offers. init hands over the
 * context, session, stream name, extension, a time string and a start and end value; indexFile
 * then fills the index, using the session it is given. Callers read indexed items by position,
 * per-rendition names and bitrates, encryption, codec and ID3 details, and play start and
 * duration. getPlaylistStr turns the index into playlist text. HTTPStreamerCupertinoIndexPlaylist
 * implements the multi-bitrate part and leaves fillChunk empty.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext httpContext,
			IHTTPStreamerSession httpSession,
			String streamName,
			String streamExt,
			String timeStr,
			long tsStart,
			long tsEnd);

	public void indexFile(IHTTPStreamerSession httpStreamerSession);

	public void close();

	public void open();

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item);

	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	public boolean isDoEncryption();

	public String getEncURL();

	public CupertinoEncInfo getEncInfo();

	public LiveStreamPacketizerCupertinoChunk getChunk(String streamName, boolean isSecure);

	/**
	 * The playlist implementation leaves the chunk untouched.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem chunkInfo, LiveStreamPacketizerCupertinoChunk chunk, boolean seekParam);

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	/**
	 * In the playlist implementation each name passes through adjustStreamName and null results
	 * are dropped, unlike getStreamNamesRaw.
	 */
	public List<String> getStreamNames();

	/**
	 * In the playlist implementation this list follows the same node order as getStreamNamesRaw,
	 * so positions in the two lists match.
	 */
	public List<Long> getStreamBitrates();

	public List<String> getStreamNamesRaw();

	public int getStreamMode();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int bitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int bitrate);

	public int getAudioCodec();

	public void setAudioCodec(int codec);

	public int getID3Bitrate(boolean isAudioCodec);

	public ID3Frames getID3FramesHeader();

	public ID3Frames getID3FramesFooter();

	public ID3Frames getID3FramesHeaderAudio();

	public ID3Frames getID3FramesFooterAudio();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public double getDuration();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();

	public void setPlayStart(long startTime);

	public long getPlayDuration();

	public void setPlayDuration(long duration);

	/**
	 * The playlist implementation needs an exact bitrate match and returns null when no rendition
	 * has that bitrate.
	 */
	public String getStreamNameByBitrate(long bitrate);

	public String getPlaylistStr(boolean isSecure);
}
