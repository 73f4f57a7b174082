package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debugger's settings, as loaded by DebuggerUtils.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	/**
	 * The same object each time; settings are filled into it in place.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}
