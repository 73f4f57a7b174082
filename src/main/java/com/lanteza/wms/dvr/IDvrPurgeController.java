package com.lanteza.wms.dvr;

/**
 * Bound to one store through init; current and purge times are long values.
 */
public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long currentTime);
	public long getLastPurgeTime();
	public void init(IDvrStreamStore store);
}
