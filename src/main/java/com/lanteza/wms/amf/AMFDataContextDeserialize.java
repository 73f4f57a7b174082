package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference tables for reading one AMF3 message. Objects, strings and traits are indexed from 0 in
 * the order they are added, so an index read from the stream selects the entry added at that
 * position.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private boolean hasIntData = false;
	private int intData = 0;
	private List objects = new ArrayList();
	private List strings = new ArrayList();
	private List traits = new ArrayList();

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

	// the header integer that was already read for the value being built
	public void setIntData(int intData)
	{
		this.intData = intData;
		hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	/**
	 * Returns the stored header only once. After this call isIntData is false until setIntData is
	 * called again.
	 */
	public int clearIntData()
	{
		hasIntData = false;
		return intData;
	}

	public void addObject(AMFData obj)
	{
		objects.add(obj);
	}

	public AMFData getObject(int index)
	{
		return index < objects.size() ? (AMFData) objects.get(index) : null;
	}

	public void addString(String value)
	{
		strings.add(value);
	}

	public String getString(int index)
	{
		// An index past the table yields "" instead of throwing.
		return index < strings.size() ? (String) strings.get(index) : "";
	}

	public void addTraits(Object traitsInfo)
	{
		traits.add(traitsInfo);
	}

	public Object getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}
}
