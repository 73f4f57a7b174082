/*
 * Plays stored media files for a stream by keeping a Playlist of PlaylistNode entries and handing
 * playback control to a PlaylistPlayer that shares that list. init must run before setName can
 * queue anything. Before init and after shutdown the two references are null, so every forwarding
 * call does nothing and returns 0 or false. setName turns a requested name into a file URL under
 * the application's stream storage path, rejects names that resolve outside it, starts the player
 * for the first entry, and appends the node.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * playlist and playlistPlayer are created together in init and dropped together in shutdown,
	 * so a null value means either init has not run yet or shutdown has already run.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Only stored and returned here, and no method in this class reads it.
	 */
	private boolean throttled = true;

	public MediaStreamFilePlay()
	{
	}
	
	public Playlist getPlaylist()
	{
		return playlist;
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap parent)
	{
		super.init(stream, parent);
		
		playlist = new Playlist();
		// The player gets the same Playlist instance, so nodes appended later in setName are seen
		// by it without any further call.
		playlistPlayer = new PlaylistPlayer(playlist, stream);
	}

	public void switchName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlistPlayer != null)
			playlistPlayer.switchName(name, start, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{	
	}

	public void setName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		if (playlist == null)
			return;
		
		try {
			// playReset 1 or 3 replaces what is playing: the player is reset with
			// closeNotConnected true and every entry is cleared before the new node is added. Any
			// other value appends to the queue.
			if (playReset==1 || playReset==3)
			{
				reset(true);
				playlist.clear();
			}
			
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setPlayStart(playStart);
			node.setPlayLen(playLen);
			node.setPlayReset(playReset);
			node.setStreamExt(streamExt);
			node.setQueryStr(queryStr);
			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			// The check uses name plus extension and runs before any URL is built. For example,
			// with base /media, "../etc/x" plus ".mp4" resolves to /etc/x.mp4 and throws here. The
			// catch below logs that exception, and the node is never added.
			if (!isInsideFolder(storagePath, name + '.' + node.getStreamExt()))
				throw new IllegalArgumentException("Stream name is outside of the stream storage path: " + name);
			String pathToFileURL = URLUtils.pathToFileURL(storagePath);
			String nodeURLStr=pathToFileURL + "/" + name + '.' + node.getStreamExt();
			URL nodeURL = new URL(nodeURLStr);
			node.setURL(nodeURL);
			
			// playStart is called only when the list is still empty, which is before the first
			// node is added. Later calls just queue behind it.
			if (playlist.size() == 0)
				playlistPlayer.playStart();											
			
			playlist.add(node);
		} catch(Exception e) {
			// Failures are logged and not rethrown, so the caller gets no signal that the name was
			// dropped.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(FileChunk.concat(5, "") + e.toString());
		}
	}

	/**
	 * Both paths are canonicalised, which resolves ".." and links. The loop then walks up from the
	 * target's parent directory and returns true as soon as any ancestor equals the base. With
	 * base /media, "sub/a.mp4" gives /media/sub, then /media, so the result is true. A null base
	 * becomes "", which canonicalises to the working directory.
	 */
	private static boolean isInsideFolder(String basePath, String relPath) throws IOException
	{
		File base = new File(basePath == null ? "" : basePath).getCanonicalFile();
		File current = new File(base, relPath).getCanonicalFile().getParentFile();
		while (current != null)
		{
			if (current.equals(base))
				return true;
			current = current.getParentFile();
		}
		return false;
	}

	public void seek(int timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(timecode);
	}

	public void pause(int paused, long playStart)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(paused, playStart);
	}

	public void pauseRaw(int paused, long timecode)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(paused, timecode);
	}

	public int play(OutputStream outputStream, AMFObj amfObjTypes, AMFObj queryString, AMFObj amfObjData, long[] diffArray)
	{
		// When the parent map is closed, play sends nothing and reports 0 without touching the
		// player.
		if (!parent.isOpen())
			return 0;

		if (playlistPlayer != null)
			return playlistPlayer.play(parent, outputStream, amfObjTypes, queryString, amfObjData, diffArray);
		else
			return 0;
	}

	/**
	 * Returns true only when the parent is open and the player exists.
	 */
	public boolean play()
	{
		if (!parent.isOpen())
			return false;
		else
			return (playlistPlayer != null) ? true : false;
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean closeNotConnected)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(closeNotConnected);
	}
	
	/**
	 * After this call the object is inert: every forwarding method becomes a no-op until init runs
	 * again.
	 */
	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		
		if (playlist != null)
			playlist.clear();
		playlist = null;
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public boolean isThrottled()
	{
		return throttled;
	}
	
	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}

	public double length()
	{
		double len = 0;
		if (playlistPlayer != null)
			len = playlistPlayer.length();
		return len;
	}

	public long size()
	{
		long size = 0;
		if (playlistPlayer != null)
			size = playlistPlayer.size();
		return size;
	}

}
