package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFUtils
{
	// Java values to AMF: AMF data as is, strings, numbers, booleans, dates, byte arrays, maps (objects) and lists or arrays
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array gives null rather than an empty array. A null element becomes an
		// AMFDataItem built with no arguments.
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	private static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		// AMF values pass through as the same object, not a copy, so later changes show in both
		// places.
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		// All numbers go through double, so a Long above 2^53 loses its low bits: 2^53 + 1 becomes
		// 2^53.
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			Iterator iter = ((Map)param).entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				// Keys are made strings with toString, so a null key throws NullPointerException.
				// Values convert recursively, so a map or list that contains itself recurses until
				// the stack overflows.
				obj.put(entry.getKey().toString(), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof List || param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			// A List is copied with toArray and an Object[] is read in place. Primitive arrays
			// other than byte[] match neither and fall through to toString.
			Object[] items = param instanceof List ? ((List)param).toArray() : (Object[])param;
			for (int i = 0; i < items.length; i++)
				array.add(convertParam(items[i]));
			return array;
		}
		return new AMFDataItem(param.toString());
	}
}
