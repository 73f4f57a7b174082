package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Play side of a live stream. MediaStreamLivePlayAbstract forwards each of its play calls here,
 * and NullLivePlayer implements every method as a no-op.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);
	public int play(IMediaStream playerStream, OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount);
	public int play(OutputStream out, AMFObj amfAudioObj, AMFObj amfVideoObj, AMFObj amfDataObj, long[] trackCount);
	public boolean play(IMediaStream playerStream);
	public boolean play();
	public void close();
	public void resetNoLookup();
	public void reset(boolean isStreamSwitch);
	public void pause(int periodMS, long timecode);
	public void pauseRaw(int periodMS, long timecode);
	public void seek(int period);
	public void setBufferTime(int periodMS);
	public void shutdown();
	public void stopName(String name, String strStart, String strLen, String strTransition, double start, double len, int reset);
	public void switchName(String name, String strStart, String strLen, String strTransition, double start, double len, int transition);
	public void setName(String name, String strStart, String strLen, String strTransition, double start, double len, int transition);
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
}
