package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Every play-side call is forwarded to player. These calls must come after init, since player is
 * null until then.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	protected ILivePlayer player = null;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		// A player set before init, for example by a subclass, is kept. LivePlayer is created only
		// when none was set.
		if (player == null)
			player = new LivePlayer(this);
		// Runs on every init, including when an existing player is reused.
		player.init(parent, streams);
	}

	public int play(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		return player.play(playerStream, out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
	}

	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount)
	{
		return player.play(out, amfAudioObj, amfVideoObj, amfDataObj, trackCount);
	}

	public boolean play(IMediaStream playerStream)
	{
		return player.play(playerStream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void close()
	{
		player.close();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void reset(boolean isStreamSwitch)
	{
		player.reset(isStreamSwitch);
	}

	public void pause(int periodMS, long timecode)
	{
		player.pause(periodMS, timecode);
	}

	public void pauseRaw(int periodMS, long timecode)
	{
		player.pauseRaw(periodMS, timecode);
	}

	public void seek(int period)
	{
		player.seek(period);
	}

	@Override
	public void setBufferTime(int bufferTime)
	{
		// The stream's own buffer time is set first, then the player's.
		super.setBufferTime(bufferTime);
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	public void stopName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// The arguments pass to the player in the same order.
		player.stopName(name, start, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void switchName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.switchName(name, start, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void setName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		player.setName(name, start, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
