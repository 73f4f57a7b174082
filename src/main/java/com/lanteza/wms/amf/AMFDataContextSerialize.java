package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Reference tables for one AMF3 write. Objects are matched by identity and strings by equality,
 * and both are indexed from 0 in the order they are first written.
 */
public class AMFDataContextSerialize
{
	private int targetEncoding = 0;
	private int objectEncoding = 0;
	private Map objects = new IdentityHashMap();
	private Map strings = new HashMap();

	public AMFDataContextSerialize(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	// index of an object already written, else -1 and the object is added to the table
	public int getObjectReference(AMFData obj)
	{
		Integer ref = (Integer) objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The new index is the table size before insertion: the first object gets 0, the second 1.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	// writes an AMF3 string, as a reference when it was written before
	public void writeString(DataOutputStream stream, String value) throws IOException
	{
		// Empty strings never enter the table, so string indexes count only non-empty strings.
		if (value.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(stream);
			return;
		}
		Integer ref = (Integer) strings.get(value);
		if (ref != null)
		{
			// A reference has the low bit clear: index 3 is written as 6.
			AMF3Utils.serializeInt(stream, ref.intValue() << 1);
			return;
		}
		strings.put(value, new Integer(strings.size()));
		byte bytes[] = value.getBytes("UTF-8");
		// An inline string has the low bit set: 5 UTF-8 bytes are written as 11.
		AMF3Utils.serializeInt(stream, bytes.length << 1 | 1);
		stream.write(bytes);
	}
}
