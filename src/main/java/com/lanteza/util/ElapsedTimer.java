package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ElapsedTimer
{
	/**
	 * This is wall-clock time, so setting the system clock shifts getTime, which can then go
	 * negative.
	 */
	private long startTime = System.currentTimeMillis();

	// milliseconds since the timer was made
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		// 1500 ms gives 1.5.
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return StringUtils.stampToString(getTime());
	}

	// the date the timer was started
	public String getDateString()
	{
		SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d yyyy HH:mm:ss Z", SystemUtils.defaultLocale);
		// Unlike DebugUtils.formatUtcTime, this uses the default time zone.
		format.setTimeZone(SystemUtils.defaultTimeZone);
		return format.format(new Date(startTime));
	}
}
