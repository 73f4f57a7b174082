package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer data, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(data, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		// null is stored as an AMF null item, so serialize never meets a null entry.
		items.add(value == null ? new AMFDataItem() : value);
	}

	public AMFData get(int index)
	{
		// An index past the end gives null. A negative index throws.
		return index < items.size() ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? items.remove(index) : null;
	}

	public Object getValue()
	{
		return items;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			int count;
			// In AMF3 the count is header >> 1. The header comes from the context when the caller
			// read it, else it is read here.
			if (!context.isAMF0())
				count = (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer)) >> 1;
			else
				count = buffer.getInt();
			// Recorded before the items are read, so items that refer back to this array resolve
			// to it.
			context.addObject(this);
			for (int i = 0; i < count; i++)
				add(AMFData.deserializeInnerObject(buffer, context));
		}
		catch (Exception e)
		{
			// Any failure is logged, and the items read so far stay in the array.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				stream.write(0x09);
				int ref = context.getObjectReference(this);
				// Already written in this context, so only the reference index goes out.
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(stream, ref << 1);
					return;
				}
				AMF3Utils.serializeInt(stream, items.size() << 1 | 1);
				// An empty key ends the associative part, which is always empty here. The dense
				// items follow.
				AMF3Utils.serializeZeroLengthString(stream);
			}
			else
			{
				stream.write(0x0A);
				stream.writeInt(items.size());
			}
			for (int i = 0; i < items.size(); i++)
				items.get(i).serialize(stream, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
