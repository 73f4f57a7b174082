package com.lanteza.wms.transcoder.model;

/**
 * Definition of a native codec setting, with its last value.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public String dataTypeToString()
	{
		switch (dataType)
		{
			case 1:
				return "int";
			case 2:
				return "double";
			case 3:
				return "string";
			case 4:
				return "boolean";
		}
		return "unknown";
	}

	public String valueToString()
	{
		switch (dataType)
		{
			case 1:
				return String.valueOf(longValue);
			case 2:
				return String.valueOf(doubleValue);
			case 3:
				return stringValue;
			case 4:
				// Booleans are stored in longValue, where nonzero means true.
				return String.valueOf(longValue != 0);
		}
		return "";
	}

	/**
	 * Parses a configured value into a value of this setting, or null if it doesn't parse.
	 */
	public TranscoderNativeParameterValue toParamValue(String value)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = settingIndex;
		paramValue.dataType = dataType;
		paramValue.dataArrLength = dataArrLength;
		try
		{
			// A null value throws here, and the method returns null.
			String str = value.trim();
			// An unknown dataType leaves the value unset but still returns it.
			switch (dataType)
			{
				case 1:
					paramValue.longValue = Long.parseLong(str);
					break;
				case 2:
					paramValue.doubleValue = Double.parseDouble(str);
					break;
				case 3:
					// Strings keep their surrounding whitespace; only numbers and booleans are
					// trimmed.
					paramValue.stringValue = value;
					break;
				case 4:
					// Only "true" in any case, or "1", counts as true. Anything else, such as
					// "yes", gives false rather than null.
					paramValue.longValue = (str.equalsIgnoreCase("true") || str.equals("1")) ? 1 : 0;
					break;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return paramValue;
	}
}
