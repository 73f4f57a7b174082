package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Play class of streams played over RTP (RTSP): the RTP session calls play, which sends packets through an RTPPlayer.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	private RTPPlayer rtpPlayer = null;
	private boolean paused = false;
	private long targetAudioPacketSeq = -1;
	private long targetVideoPacketSeq = -1;

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		// The player is created here, so every method below that uses rtpPlayer needs init to have
		// run first.
		rtpPlayer = new RTPPlayer(parent);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	/**
	 * Sets the RTP sequence number announced (RTP-Info) for the first audio packet.
	 */
	public void setRTPTargetAudioPacketSeq(long seq)
	{
		targetAudioPacketSeq = seq;
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		targetVideoPacketSeq = seq;
	}

	public int play(OutputStream outputStream, AMFObj amfObjTypes, AMFObj queryString, AMFObj amfObjData, long[] diffArray)
	{
		// While paused, or once the stream is closed, nothing is sent and 0 bytes are reported.
		if (paused || !parent.isOpen())
			return 0;
		return rtpPlayer.play(outputStream);
	}

	public boolean play()
	{
		return parent.isOpen();
	}

	public void setName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// A name change only restarts the player; the name, range and query arguments are not used
		// here.
		rtpPlayer.reset();
	}

	public void switchName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		rtpPlayer.reset();
	}

	public void stopName(String name, String start, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void seek(int timecode)
	{
		// The seek position becomes the timecode that goes out right now.
		rtpPlayer.resetVODThrottling(timecode);
	}

	public void pause(int paused, long playStart)
	{
		// Any nonzero value pauses. On resume, pacing restarts from playStart at the current time,
		// so the time spent paused is not sent out in one burst.
		this.paused = paused != 0;
		if (!this.paused)
			rtpPlayer.resetVODThrottling(playStart);
	}

	public void pauseRaw(int paused, long timecode)
	{
		pause(paused, timecode);
	}

	public void reset(boolean closeNotConnected)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}

	public void close()
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
		// Clears a pause but leaves the pacing as it was.
		paused = false;
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
