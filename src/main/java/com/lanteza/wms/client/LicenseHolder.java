package com.lanteza.wms.client;

// one licensed use as the licence counter sees it; valid only while the counter has accepted it
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	/**
	 * True only between an accepted grab and the next release.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}

	/**
	 * Only the first grab counts; later ones return false until released.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	public synchronized boolean[] releaseConnection()
	{
		boolean result[] = new boolean[] {grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}
