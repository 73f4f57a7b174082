package com.lanteza.wms.transcoder.model;

/**
 * A value of a native codec setting: dataType 1 integer, 2 floating point, 3 string,
 * 4 boolean; 0 means unset.
 */
public class TranscoderNativeParameterValue
{
	public int settingIndex = 0;
	public int dataType = 0;
	public int dataArrLength = 0;
	public long longValue = 0;
	public double doubleValue = 0;
	public String stringValue = null;
}
