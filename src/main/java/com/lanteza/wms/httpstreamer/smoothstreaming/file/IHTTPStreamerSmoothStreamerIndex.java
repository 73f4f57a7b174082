/*
 * Declares what a Smooth Streaming index offers its callers. Through this interface callers can
 * set it up for one stream and play window from a session and application context, build its
 * entries with indexFile(), and open and close it. They can also fetch fragments by stream type,
 * entry index and timecode, and read the stream names, title, playlist string, PlayReady key and
 * encryptors, and the video start timecode. Entries keep a reference to their index through
 * setStreamerIndex.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;

public interface IHTTPStreamerSmoothStreamerIndex
{
	public List<String> getStreamNames();
	public String getPlaylistStr();
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpCtx, String streamName, String streamExt, long playStart, long playDuration);
	public void indexFile();
	public void close();
	public void open();

	public String getTitleStr();
	public void setTitleStr(String titleStr);
	/**
	 * trimHeader has the same meaning as the trim flag on the entry's fragment methods, which keep
	 * only the first box of the first fragment.
	 */
	public PacketFragmentList getFragment(int streamType, int entryIndex, long timecode, boolean trimHeader);
	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
	public PlayReadyEncryptor getPlayReadyEncryptorAudio();
	public PlayReadyEncryptor getPlayReadyEncryptorVideo();
	public long getIndexVideoStartTimecode();
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode);
}
