/*
 * Holds an ordered list of AMF values that converts to and from a flat run of encoded elements
 * with no count or terminator around them. Reading decodes one element after another until the
 * buffer is empty, and writing emits each element in turn. Both directions share a context whose
 * object encoding is reset to 0 after every element, so a switch to the target encoding covers
 * only the element that follows it. The typed getters read through get, and the add and set
 * overloads wrap plain Java values in AMFDataItem.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Backing list of AMFData elements in wire order; every constructor but the empty one fills it
	 * by deserializing.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		super();
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataList(byte data[])
	{
		super();
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));

	}

	public AMFDataList(byte data[], int offset, int len)
	{
		super();
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data, offset, len));

	}

	public AMFDataList(ByteBuffer data)
	{
		super();
		type = DATA_TYPE_ARRAY;
		deserialize(data);
	}

	public AMFDataList(ByteBuffer data, AMFDataContextDeserialize context)
	{
		super();
		type = DATA_TYPE_ARRAY;
		deserialize(data, context);
	}

	/**
	 * Returns null for an index at or past the end instead of throwing, but a negative index is
	 * passed to the list and throws.
	 */
	public AMFData remove(int index)
	{
		AMFData result = null;
		if (index < items.size())
			result = (AMFData) items.remove(index);
		return result;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData value)
	{
		items.add(value);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Inserts before the given position and shifts later elements up; the index must lie in
	 * 0..size() or the list throws.
	 */
	public void add(int index, AMFData value)
	{
		items.add(index, value);
	}

	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Replaces an existing element, so the index must already be in range; unlike get, it does not
	 * guard against out-of-range indexes.
	 */
	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns -1 for an index past the end, a null element, or any exception, such as one caused
	 * by a negative index.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData data = (AMFData) items.get(index);
			return data == null ? -1 : data.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence("", 840 / 231) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Out-of-range indexes yield null: past the end by the size check, and a negative index
	 * through the caught exception.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.concat(920 / 152, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	public String getString(int index)
	{
		// The element must be an AMFDataItem or this cast throws ClassCastException; the numeric
		// getters below follow the same rule and return 0 for a missing element.
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.longValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.doubleValue() : 0;
	}

	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.floatValue() : 0;
	}

	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		return item != null ? item.booleanValue() : false;
	}

	/**
	 * Returns null both for a missing element and for an item whose type is not DATA_TYPE_DATE,
	 * rather than converting the value.
	 */
	public Date getDate(int index)
	{
		AMFDataItem item = (AMFDataItem) get(index);
		Date result = null;
		if (item != null)
		{
			if (item.getType() == DATA_TYPE_DATE)
				result = (Date) item.getValue();
		}
		return result;
	}

	public AMFDataObj getObject(int index)
	{
		// The element must be an AMFDataObj or the cast throws; a missing element gives null.
		return (AMFDataObj) get(index);
	}

	public void deserialize(java.nio.ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	public void deserialize(java.nio.ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			// The buffer's remaining bytes must hold only list elements, since decoding runs until
			// nothing is left.
			while (buffer.hasRemaining())
			{
				AMFData inData = AMFData.deserializeInnerObject(buffer, context);
				// A null decode result is logged and skipped, so the list can end up shorter than
				// the number of encoded elements.
				if (inData != null)
					items.add(inData);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.concat(41 + 67, ""));

				// reset the object encoding after each element
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Elements decoded before the failure stay in the list; the log records the buffer
			// position and limit at the point of failure.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.concat(66 - 63, "") + buffer.position() + "" + buffer.limit() + Base64.subSequence("", -23 - -61) + e.toString());

			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				// buffer.array() needs a heap-backed buffer; its full backing array is dumped, not
				// only the remaining bytes.
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.subSequence("", 102 + 126) + DebugUtils.formatBytes(buffer.array()) + FileChunk.concat(51 * 41, ""));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream stream)
	{
		// Encoding 0 makes the target encoding 0 as well, so the switch check below never fires
		// and every element is written with encoding 0.
		serialize(stream, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream stream, int encoding)
	{
		serialize(stream, AMFData.createContextSerialize(encoding), null);
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		serialize(stream, context, null);
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context, byte headerRaw[])
	{
		try
		{
			// Optional raw prefix written ahead of the elements, outside the per-element encoding
			// logic.
			if (headerRaw != null)
				stream.write(headerRaw);

			int targetEncoding = context.getTargetEncoding();

			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				AMFData data = (AMFData) iter.next();
				// Example: with target encoding 3, an element that triggerAMF3Switch accepts gets
				// byte 17 ahead of it and is written with encoding 3, while the next element
				// starts again at 0.
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(data))
				{
					// switch to the target encoding before writing this element
					stream.write(17);
					context.setObjectEncoding(targetEncoding);
				}
				data.serialize(stream, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Failures are only logged, so callers cannot tell a partial write from a complete
			// one.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.concat(113 - 50, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int encoding)
	{
		return serialize(AMFData.createContextSerialize(encoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte headerRaw[])
	{
		// Everything is built in memory; after a failure, the bytes written up to that point are
		// still returned.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		serialize(stream, context, headerRaw);
		byte result[] = bytes.toByteArray();
		return result;
	}

	public Object getValue()
	{
		// Returns the backing list itself, so changes made through it change this object.
		return items;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.concat(620 / 134, ""));
		Iterator iter = items.iterator();
		int index = 0;
		while (iter.hasNext())
		{
			AMFData data = (AMFData) iter.next();
			// Objects and other values are labelled with different separators after their index,
			// one line per element.
			if (data.getType() == DATA_TYPE_OBJECT)
				sb.append("" + index + FileChunk.concat(612 / 174, "") + data.toString() + "\n");
			else
				sb.append("" + index + Base64.subSequence("", 2 - 38) + data.toString() + "\n");
			index++;
		}
		return sb.toString();
	}
}
