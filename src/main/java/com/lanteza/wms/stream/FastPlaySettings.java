package com.lanteza.wms.stream;

/**
 * Fast play (fast forward/rewind) request of a client: speed multiplier, direction (1 forward, -1 backward),
 * target frame rate, and the timecode where the fast play starts.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 0;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * The start timecode and its offset are not given here; both stay 0 until setStartTC and
	 * setStartTCOffset are called.
	 */
	public FastPlaySettings(double multiplier, int direction, double fps)
	{
		this.multiplier = multiplier;
		this.direction = direction;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
