/*
 * Contract for an index that maps a requested stream to its renditions, bitrates and chunks for
 * HTTP delivery. init supplies the context, session, name and play window. open, indexFile and
 * close manage the underlying media, and the getters expose names, bitrates, playlist text and
 * ABST data.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{

	void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String applicationInstanceName,
			String streamExt, String streamName, long playStart, long playLen);

	void indexFile(IHTTPStreamerSession httpStreamerSession);

	void close();

	void open();

	/**
	 * May return null, as the live implementation always does.
	 */
	LiveStreamPacketizerSanJoseChunk getChunk(int chunkDuration, long chunkId);

	IHTTPStreamerApplicationContext getApplicationContext();
	IHTTPStreamerSession getHttpStreamerSession();

	String getStreamName();
	List<String> getStreamNames();
	List<String> getStreamNamesRaw();
	List<Long> getBitrates();
	String getPlaylistStr();
	byte[] getABSTData(String streamName);

	/**
	 * Returns null when no rendition matches the bitrate string.
	 */
	String bitrateStrToStreamName(String bitrateStr);

	long getPlayStart();
	void setPlayStart(long playStart);
	long getPlayDuration();
	void setPlayDuration(long playLen);

	TranscoderVODSession getTranscoderSession();
}
