package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another stream (play transition "switch"): LivePlayer fills in the
 * switch mode, timecode offset and the key frame where the switch happens.
 */
public class LivePlayerSwitch
{
	/**
	 * Public so LivePlayer can write them directly. The sequence, mode, target and key frame
	 * fields start at -1, and the offset starts at 0.
	 */
	public long lastSeq = -1;
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public long switchVideoKeyFrameSeq = -1;
	public boolean switchTimecodeFound = false;

	private String name = null;
	private String start = null;
	private int playerTransition = 0;

	public LivePlayerSwitch(String name, String start, int playerTransition)
	{
		this.name = name;
		this.start = start;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
