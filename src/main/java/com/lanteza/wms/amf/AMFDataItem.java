package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A scalar AMF value. value holds a Double, Boolean, String or Date, or null for the null and
 * undefined types.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_STRING;
			this.value = value;
		}
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public AMFDataItem(int value)
	{
		// Ints and longs are stored as double, so a long above 2^53 loses its low digits.
		this((double) value);
	}

	public AMFDataItem(long value)
	{
		this((double) value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		if (value == null)
			type = DATA_TYPE_NULL;
		else
		{
			type = DATA_TYPE_DATE;
			this.value = value;
		}
	}


	public Object getValue()
	{
		return value;
	}


	public double doubleValue()
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double) value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean) value).booleanValue() ? 1 : 0;
			case DATA_TYPE_DATE:
				return ((Date) value).getTime();
			case DATA_TYPE_STRING:
				try
				{
					// An unparsable string falls through to return 0.
					return Double.parseDouble(((String) value).trim());
				}
				catch (Exception e)
				{
				}
		}
		return 0;
	}

	public long longValue()
	{
		// A string is parsed as a long first, so large integers keep every digit. "1.5" fails here
		// and goes through doubleValue to give 1.
		if (type == DATA_TYPE_STRING)
		{
			try
			{
				return Long.parseLong(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		return (long) doubleValue();
	}

	public int intValue()
	{
		return (int) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
			case DATA_TYPE_BOOLEAN:
				return ((Boolean) value).booleanValue();
			case DATA_TYPE_NUMBER:
				return doubleValue() != 0;
			case DATA_TYPE_STRING:
				// Only "true", in any case, is true; "1" and "yes" are false.
				return ((String) value).equalsIgnoreCase("true");
		}
		return false;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(buffer, context);
		// If the value read is not an item, such as an object, this item keeps its old type and
		// value.
		if (data instanceof AMFDataItem)
		{
			type = data.type;
			value = ((AMFDataItem) data).value;
		}
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				switch (type)
				{
					case DATA_TYPE_NUMBER:
						double d = doubleValue();
						// The integer marker is used only for whole numbers in the 29-bit signed
						// range -0x10000000 to 0x0FFFFFFF. 3.0 is written as an integer; 3.5 and
						// 0x10000000 are written as doubles.
						if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF)
						{
							stream.write(0x04);
							AMF3Utils.serializeInt(stream, (int) d);
						}
						else
						{
							stream.write(0x05);
							stream.writeDouble(d);
						}
						break;
					case DATA_TYPE_BOOLEAN:
						stream.write(booleanValue() ? 0x03 : 0x02);
						break;
					case DATA_TYPE_STRING:
						stream.write(0x06);
						context.writeString(stream, (String) value);
						break;
					case DATA_TYPE_XML:
					case DATA_TYPE_DATE:
						// dates and XML take a place in the object reference table
						stream.write(type == DATA_TYPE_XML ? 0x0B : 0x08);
						// The first write adds this instance to the object table, so writing the
						// same instance again in this context produces a reference.
						int ref = context.getObjectReference(this);
						if (ref >= 0)
							AMF3Utils.serializeInt(stream, ref << 1);
						else if (type == DATA_TYPE_DATE)
						{
							// A bare inline flag: a date carries no other header bits.
							AMF3Utils.serializeInt(stream, 1);
							stream.writeDouble(((Date) value).getTime());
						}
						else
						{
							byte bytes[] = ((String) value).getBytes("UTF-8");
							AMF3Utils.serializeInt(stream, bytes.length << 1 | 1);
							stream.write(bytes);
						}
						break;
					case DATA_TYPE_UNDEFINED:
						stream.write(0x00);
						break;
					default:
						stream.write(0x01);
						break;
				}
				return;
			}

			switch (type)
			{
				case DATA_TYPE_NUMBER:
					stream.write(0x00);
					stream.writeDouble(doubleValue());
					break;
				case DATA_TYPE_BOOLEAN:
					stream.write(0x01);
					stream.write(booleanValue() ? 1 : 0);
					break;
				case DATA_TYPE_STRING:
				case DATA_TYPE_XML:
					byte bytes[] = ((String) value).getBytes("UTF-8");
					// The short string form holds at most 65535 bytes. Longer strings, and all
					// XML, use a 32-bit length.
					if (type == DATA_TYPE_STRING && bytes.length <= 0xFFFF)
					{
						stream.write(0x02);
						stream.writeShort(bytes.length);
					}
					else
					{
						stream.write(type == DATA_TYPE_XML ? 0x0F : 0x0C);
						stream.writeInt(bytes.length);
					}
					stream.write(bytes);
					break;
				case DATA_TYPE_DATE:
					stream.write(0x0B);
					stream.writeDouble(((Date) value).getTime());
					// The time zone field is always written as 0.
					stream.writeShort(0);
					break;
				case DATA_TYPE_UNDEFINED:
					stream.write(0x06);
					break;
				default:
					stream.write(0x05);
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				double d = doubleValue();
				// Whole numbers below 1e15 in magnitude print without ".0": 42.0 gives "42", 0.5
				// gives "0.5".
				return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		}
		// A null item returns null, not the text "null".
		return value == null ? null : value.toString();
	}
}
