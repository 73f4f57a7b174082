package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test definition: its type, its class and its properties.
 */
public class PerformanceTest
{
	private String type = null;
	private String testClass = null;
	/**
	 * Starts empty, so getProperties never returns null; callers fill it in place.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String type, String testClass)
	{
		this.type = type;
		this.testClass = testClass;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
