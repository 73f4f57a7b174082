package com.lanteza.wms.admin.notification;

/**
 * The details of a connection refused at a connection limit, sent as a JMX notification message.
 */
public class ConnectionLicenseLimit
{
	private String vhostName = null;
	private String applicationName = null;
	private String applicationInstanceName = null;
	private String ipAddress = null;
	private String referrer = null;

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	/**
	 * The notification message text. Fields never set print as null.
	 */
	public String toString()
	{
		// Fixed order of comma separated key=value pairs; values are written as they are.
		return "vhost=" + vhostName + ",application=" + applicationName + ",appInstance=" + applicationInstanceName + ",ip=" + ipAddress + ",referrer=" + referrer;
	}
}
