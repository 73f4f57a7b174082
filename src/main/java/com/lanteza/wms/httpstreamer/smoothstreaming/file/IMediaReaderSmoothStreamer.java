/*
 * Declares what a media reader must provide to serve Smooth Streaming. It extends IMediaReader and
 * is fed index entries. It returns audio and video fragments as PacketFragmentList objects, chosen
 * by an index entry and a fragment timecode. It also carries the major and minor manifest version,
 * video and audio flags, and the owning HTTP streamer session.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderSmoothStreamer extends IMediaReader
{
	public final static String MEDIAREADER_POSTFIX = "smooth";
	
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry indexEntry);
	
	public int getSmoothStreamingMediaMajorVersion();
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion);

	public int getSmoothStreamingMediaMinorVersion();
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion);
	
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentTimecode);

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long fragmentTimecode);

	/**
	 * The smoothVideo and smoothAudio flags are only a getter and setter pair here; how they shape
	 * the fragments produced is left to the implementation.
	 */
	public boolean isSmoothVideo();

	public void setSmoothVideo(boolean smoothVideo);

	public boolean isSmoothAudio();

	public void setSmoothAudio(boolean smoothAudio);
	
	public IHTTPStreamerSession getHttpStreamerSession();
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
}
