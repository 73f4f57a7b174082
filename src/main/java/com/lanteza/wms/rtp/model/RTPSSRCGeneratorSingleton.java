package com.lanteza.wms.rtp.model;

import java.util.Random;

public class RTPSSRCGeneratorSingleton
{
	private static RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private Random random = new Random();
	/**
	 * Starts at 0, so the first value only has to avoid 0.
	 */
	private long lastSSRC = 0;

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	// a random 32 bit synchronization source identifier (RFC 3550), never 0 and never the previous one
	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		while (ssrc == 0 || ssrc == lastSSRC)
			ssrc = random.nextInt() & 0xffffffffL;
		lastSSRC = ssrc;
		return ssrc;
	}
}
