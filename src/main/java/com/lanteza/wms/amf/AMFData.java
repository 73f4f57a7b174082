package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 34;

	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream stream, AMFDataContextSerialize context);

	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	// true for the values that are written in AMF3 once the target encoding is AMF3
	public static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	// an AMF0 object ends with an empty key (already read) and the object end marker
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Peeks without moving, and consumes the marker only when it is there.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == DATA_TYPE_OBJECT_END)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		if (!buffer.hasRemaining())
			return null;
		// Once the context is AMF3, every later value is read with AMF3 markers.
		if (!context.isAMF0())
			return deserializeAMF3(buffer, context);

		int marker = buffer.get() & 0xff;
		switch (marker)
		{
			case 0x00:
				return new AMFDataItem(buffer.getDouble());
			case 0x01:
				return new AMFDataItem(buffer.get() != 0);
			case 0x02:
				// 0x02 has an unsigned 16-bit length. 0x0C and 0x0F use a 32-bit length.
				return new AMFDataItem(AMF3Utils.readUTF(buffer, buffer.getShort() & 0xffff));
			case 0x0C:
				return new AMFDataItem(AMF3Utils.readUTF(buffer, buffer.getInt()));
			case 0x0F:
			{
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF(buffer, buffer.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case 0x03:
				return new AMFDataObj(buffer, context);
			case 0x10:
			{
				String className = AMF3Utils.readUTF(buffer, buffer.getShort() & 0xffff);
				AMFDataObj obj = new AMFDataObj(buffer, context);
				obj.setClassName(className);
				return obj;
			}
			case 0x08:
				return new AMFDataMixedArray(buffer, context);
			case 0x0A:
				return new AMFDataArray(buffer, context);
			case 0x0B:
			{
				// Milliseconds since 1970 as a double, followed by 2 bytes that are read and
				// dropped.
				Date date = new Date((long) buffer.getDouble());
				buffer.getShort(); // time zone (not used)
				return new AMFDataItem(date);
			}
			case 0x05:
				return new AMFDataItem();
			case 0x06:
			case 0x0D:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x07:
				// An index into the objects this context has recorded so far.
				return context.getObject(buffer.getShort() & 0xffff);
			case 0x11:
			{
				// 0x11 switches the context to AMF3 for this value and all later values read with
				// it.
				context.setObjectEncoding(3);
				return deserializeAMF3(buffer, context);
			}
			default:
				// An unknown marker gives null, with the buffer left just past the marker.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
				return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// AMF3 markers differ from AMF0: 0x01 is null, 0x02 false, 0x03 true, 0x04 a 29-bit
		// integer.
		int marker = buffer.get() & 0xff;
		switch (marker)
		{
			case 0x00:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 0x01:
				return new AMFDataItem();
			case 0x02:
				return new AMFDataItem(false);
			case 0x03:
				return new AMFDataItem(true);
			case 0x04:
				return new AMFDataItem(AMF3Utils.deserializeSignedInt(buffer));
			case 0x05:
				return new AMFDataItem(buffer.getDouble());
			case 0x06:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, context));
			case 0x07:
			case 0x0B:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				// A low header bit of 0 means header >> 1 is an object reference. Otherwise header
				// >> 1 is the byte length.
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF(buffer, header >> 1));
				item.type = DATA_TYPE_XML;
				context.addObject(item);
				return item;
			}
			case 0x08:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// Dates are recorded in the object table so later references resolve to them.
				AMFDataItem item = new AMFDataItem(new Date((long) buffer.getDouble()));
				context.addObject(item);
				return item;
			}
			case 0x09:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				// an array with an associative part is a mixed array
				if (buffer.get(buffer.position()) == 0x01)
				{
					// 0x01 is the empty key that ends the associative part. It is consumed, so
					// only the dense items remain.
					buffer.get();
					// Hands on the header already read, so the constructor takes its count from it
					// instead of reading another.
					context.setIntData(header);
					return new AMFDataArray(buffer, context);
				}
				context.setIntData(header);
				return new AMFDataMixedArray(buffer, context);
			}
			case 0x0A:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				context.setIntData(header);
				return new AMFDataObj(buffer, context);
			}
			case 0x0C:
			{
				int header = AMF3Utils.deserializeInt(buffer);
				if ((header & 1) == 0)
					return context.getObject(header >> 1);
				byte data[] = new byte[header >> 1];
				buffer.get(data);
				AMFDataByteArray item = new AMFDataByteArray(data);
				context.addObject(item);
				return item;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
				return null;
		}
	}
}
