package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import java.io.OutputStream;

/**
 * Playback of one stream; MediaStreamPlay keeps the parent stream and stream map given to init,
 * and the buffer time.
 */
public interface IMediaStreamPlay
{
	public void close();
	public void init(IMediaStream stream, MediaStreamMap parent);
	public IMediaStream getParent();
	public void initLiveStreamRepeating(String streamName, String packetizerName);
	public void interruptPlay();
	public double length();
	public void pause(int paused, long playStart);
	public void pauseRaw(int paused, long timecode);
	public boolean play();
	/**
	 * diffArray is passed as an array, so the callee can write results the caller reads
	 * afterwards.
	 */
	public int play(OutputStream outputStream, AMFObj amfObjTypes, AMFObj queryString, AMFObj amfObjData, long[] diffArray);
	public void reset(boolean closeNotConnected);
	public void resetNoLookup();
	public void seek(int timecode);
	public void setBufferTime(int bufferTime);
	public void setName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void shutdown();
	public long size();
	public void startPlay();
	public void stopName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void switchName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset);
	public void updateLoggingValues();
	public void switchPlay();

}
