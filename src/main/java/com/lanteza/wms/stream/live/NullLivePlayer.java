package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Live player that sends nothing: the stream's own repeater player (set in by the stream's play class) does the work.
 */
public class NullLivePlayer implements ILivePlayer
{
	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;

	/**
	 * Kept in protected fields; nothing in this class reads them.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		this.parent = stream;
		this.streams = streamMap;
	}

	public int play(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		// Returns 0 because nothing is written to out.
		return 0;
	}

	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		return 0;
	}

	public boolean play(IMediaStream playerStream)
	{
		// false: nothing was played.
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean isStreamSwitch)
	{
	}

	public void pause(int periodMS, long timecode)
	{
	}

	public void pauseRaw(int periodMS, long timecode)
	{
	}

	public void seek(int period)
	{
	}

	public void setBufferTime(int periodMS)
	{
	}

	public void shutdown()
	{
	}

	public void stopName(String name, String strStart, String strLen, String strTransition, double start, double len, int reset)
	{
	}

	public void switchName(String name, String strStart, String strLen, String strTransition, double start, double len, int transition)
	{
	}

	public void setName(String name, String strStart, String strLen, String strTransition, double start, double len, int transition)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// No media behind this player, so both length and size are 0.
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
