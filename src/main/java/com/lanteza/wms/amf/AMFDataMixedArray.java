/*
 * Reads and writes a mixed array: string keys and numbered elements stored in the inherited
 * members map, with their sequence kept in order. In AMF3 form, the dense part is the run of keys
 * "0", "1" and so on from zero, and any other key goes into the associative part written before
 * it. In AMF0 form, every key is written as a named property after a count one higher than the
 * largest integer key. Deserializing registers this object in the context's reference table before
 * reading children, so nested references to it can resolve.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		super();
		type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte data[])
	{
		super();
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data));

	}

	public AMFDataMixedArray(byte data[], int offset, int len)
	{
		super();
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data, offset, len));

	}

	public AMFDataMixedArray(ByteBuffer data)
	{
		super();
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(data);
	}

	public AMFDataMixedArray(ByteBuffer data, AMFDataContextDeserialize context)
	{
		super();
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(data, context);
	}

	public void deserialize(java.nio.ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	public void deserialize(java.nio.ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The header may already have been read by the caller and left in the context as
				// int data; otherwise it is read here as an AMF3 integer.
				int workingSize = (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer));
				boolean isReference = (workingSize & 1) == 0;
				if (isReference)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.concat(29 - -22, ""));
				// Drops the inline/reference flag bit: a header of 5 gives 2 dense elements.
				workingSize >>= 1;

				// add to reference table
				context.addObject(this);

				String key;
				// Associative pairs run until an empty key; a repeated key keeps the last value
				// and moves to the end of the order.
				while ((key = AMF3Utils.deserializeString(buffer, context)).length() != 0)
				{
					AMFData value = AMFData.deserializeInnerObject(buffer, context);
					if (value != null)
					{
						members.put(key, value);
						order.remove(key);
						order.add(key);
					}
				}

				// append array elements
				for (int i = 0; i < workingSize; i++)
				{
					AMFData value = AMFData.deserializeInnerObject(buffer, context);
					if (value != null)
					{
						key = new String(i + "");
						members.put(key, value);
						order.remove(key);
						// Numbered keys are inserted at position i, so the dense elements come
						// before the associative keys in the order.
						order.add(i, key);
					}
				}
				return;
			}

			context.addObject(this);

			// The count read here is discarded; the loop instead runs until the end-of-object
			// check succeeds or fewer than 3 bytes remain.
			buffer.getInt(); // # of items in the array (not used)

			while (buffer.remaining() >= 3)
			{
				int lvalue = com.lanteza.util.BufferUtils.getUnsignedShort(buffer);
				// A zero-length key may mark the end of the object; if isObjEnd says otherwise, it
				// is kept as an empty key.
				if (lvalue == 0)
				{
					if (isObjEnd(buffer, context))
						return;
				}
				String key;
				if (lvalue > 0)
				{
					byte buf[] = new byte[lvalue];
					buffer.get(buf);
					key = new String(buf, Base64.subSequence("", 348 / 64));
				}
				else
				{
					key = new String();
				}
				AMFData value = AMFData.deserializeInnerObject(buffer, context);
				if (value != null)
				{
					members.put(key, value);
					order.add(key);
				}
				else
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence("", 59 - -51));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence("", 53 * 27) + buffer.capacity() + "" + buffer.position() + Base64.subSequence("", 2 - -63) + e.toString());
			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream stream)
	{
		serialize(stream, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream stream, int encoding)
	{
		serialize(stream, AMFData.createContextSerialize(encoding));
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// AMF3 array type marker, written before either the full body or a reference.
				stream.write(9);

				int ref = context.getObjectReference(this);
				if (ref < 0)
				{
					// Works on a copy so the dense keys can be removed without touching the stored
					// order.
					List dense = new ArrayList(order);

					int workingSize;
					workingSize = 0;
					int dsize = dense.size();
					// Counts consecutive keys from "0": order ["0","1","name","3"] gives
					// workingSize 2 and leaves ["name","3"], so "3" goes out as an associative
					// pair.
					for (int i = 0; i < dsize; i++)
					{
						String key = i + "";
						if (!dense.contains(key))
						{
							break;
						}
						else
						{
							dense.remove(key);
							workingSize++;
						}
					}

					// write dense array size
					AMF3Utils.serializeInt(stream, workingSize << 1 | 1);

					// write keys and data
					Iterator iter = dense.iterator();
					while (iter.hasNext())
					{
						String key = (String) iter.next();
						context.writeString(stream, key);
						members.get(key).serialize(stream, context);
					}

					// array and object terminator
					AMF3Utils.serializeZeroLengthString(stream);

					// write dense array data
					for (int i = 0; i < workingSize; i++)
					{
						String key = i + "";
						members.get(key).serialize(stream, context);
					}

				}
				else
				{
					// Low bit 0 marks a reference to an array already written in this context.
					AMF3Utils.serializeInt(stream, ref << 1);
				}
				return;
			}

			// AMF0 ECMA array marker; the same 9 written at the end follows the zero-length key as
			// the object-end marker.
			stream.write(8);

			// the array size written is the highest integer key plus one

			Iterator iter = order.iterator();
			int size = 0;
			boolean foundint = false;
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				try
				{
					// Only integer keys count toward the size: keys "0", "5" and "x" give 6, and
					// with no integer key the size stays 0.
					int k = Integer.parseInt(key);
					if (k > size)
						size = k;
					foundint = true;
				}
				catch (Exception e)
				{
				}
			}
			if (foundint)
				size++;

			stream.writeInt(size);

			iter = order.iterator();
			while (iter.hasNext())
			{
				String key = (String) iter.next();
				// writeUTF writes a two-byte length followed by modified UTF-8, matching the
				// unsigned-short length prefix the reader expects.
				stream.writeUTF(key);
				members.get(key).serialize(stream, context);
			}
			stream.writeShort(0);

			stream.write(9);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence("", 37 * 55) + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.concat(-45 - -42, ""));
		Iterator iter = order.iterator();
		int index = 0;
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			AMFData data = members.get(key);
			if (index > 0)
				sb.append(FileChunk.concat(47 * 29, ""));

			// String, date, XML and byte-array values use one key/value separator, and all other
			// types use another.
			switch (data.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case DATA_TYPE_BYTEARRAY:
					sb.append(key + Base64.subSequence("", 862 / 208) + data.toString() + "");
					break;
				default:
					sb.append(key + FileChunk.concat(39 * 39, "") + data.toString());
					break;
			}

			index++;
		}
		sb.append("");
		return sb.toString();
	}
}
