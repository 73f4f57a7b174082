package com.lanteza.wms.performance;

import java.util.HashMap;

/**
 * The performance test definitions by test type.
 */
public class PerformanceTestList extends HashMap<String, PerformanceTest>
{
	/**
	 * HashMap is Serializable, so the subclass declares its own stream version.
	 */
	private static final long serialVersionUID = 1L;
}
