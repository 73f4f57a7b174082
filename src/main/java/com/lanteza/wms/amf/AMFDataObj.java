package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object whose members keep insertion order. order holds the keys and members holds the
 * values, and the two must hold the same keys.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer data, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(data, context);
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public List getKeys()
	{
		// This is the live list. Changing it directly puts it out of step with members.
		return order;
	}

	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public void put(String name, AMFData value)
	{
		// Replacing an existing key keeps its original position.
		if (!members.containsKey(name))
			order.add(name);
		// A null value is stored as an AMF null item, so serialize never meets a null member.
		members.put(name, value == null ? new AMFDataItem() : value);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		return members.remove(name);
	}

	public String getString(String name)
	{
		AMFData data = get(name);
		// A nested object gives null, not its text.
		return data instanceof AMFDataItem ? data.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem) data).intValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataItem ? ((AMFDataItem) data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = get(name);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	public Object getValue()
	{
		return members;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// The caller may already have read the header to pick the type, and passes it on
				// through setIntData.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				// The object is registered before its members are read, so a member that refers
				// back to this object resolves to it.
				context.addObject(this);
				Object traits[];
				// Bit 1 clear means the traits are a reference, with the table index in the bits
				// from 2 up.
				if ((header & 2) == 0)
					traits = (Object[]) context.getTraits(header >> 2);
				else
				{
					List sealed = new ArrayList();
					String name = AMF3Utils.deserializeString(buffer, context);
					// The sealed member count is in the bits from 4 up, and bit 3 marks the object
					// as dynamic. For example, header 0x0B is inline, dynamic, with 0 sealed
					// members.
					int count = header >> 4;
					for (int i = 0; i < count; i++)
						sealed.add(AMF3Utils.deserializeString(buffer, context));
					traits = new Object[] {name, sealed, Boolean.valueOf((header & 8) != 0)};
					context.addTraits(traits);
				}
				if (((String) traits[0]).length() > 0)
					className = (String) traits[0];
				Iterator iter = ((List) traits[1]).iterator();
				while (iter.hasNext())
					put((String) iter.next(), AMFData.deserializeInnerObject(buffer, context));
				if (((Boolean) traits[2]).booleanValue())
				{
					String key;
					// Dynamic members end at the first empty key.
					while ((key = AMF3Utils.deserializeString(buffer, context)).length() != 0)
						put(key, AMFData.deserializeInnerObject(buffer, context));
				}
				return;
			}

			context.addObject(this);
			// Each member needs a 2-byte key length plus a type marker, so reading stops when
			// fewer than 3 bytes remain.
			while (buffer.remaining() >= 3)
			{
				int len = buffer.getShort() & 0xffff;
				// A zero-length key ends the object only when isObjEnd returns true. Otherwise it
				// is read as an empty key.
				if (len == 0 && isObjEnd(buffer, context))
					return;
				String key = AMF3Utils.readUTF(buffer, len);
				AMFData value = AMFData.deserializeInnerObject(buffer, context);
				// Members whose value reads as null are dropped.
				if (value != null)
					put(key, value);
			}
		}
		catch (Exception e)
		{
			// Errors are logged, not thrown, and the object keeps the members read before the
			// error.
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				stream.write(0x0A);
				// The same instance written twice in one context, including through a cycle,
				// becomes a reference.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(stream, ref << 1);
					return;
				}
				// inline dynamic object with no sealed members
				AMF3Utils.serializeInt(stream, 0x0B);
				context.writeString(stream, className == null ? "" : className);
				Iterator<String> iter = order.iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					context.writeString(stream, key);
					members.get(key).serialize(stream, context);
				}
				// An empty key closes the dynamic members.
				AMF3Utils.serializeZeroLengthString(stream);
				return;
			}

			if (className != null)
			{
				// With a class name the typed object marker is used; otherwise the plain object
				// marker.
				stream.write(0x10);
				stream.writeUTF(className);
			}
			else
				stream.write(0x03);
			Iterator<String> iter = order.iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				stream.writeUTF(key);
				members.get(key).serialize(stream, context);
			}
			// An empty key followed by the end marker closes an AMF0 object.
			stream.writeShort(0);
			stream.write(DATA_TYPE_OBJECT_END);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		Iterator<String> iter = order.iterator();
		while (iter.hasNext())
		{
			String key = iter.next();
			sb.append(key + ": " + members.get(key));
			if (iter.hasNext())
				sb.append(", ");
		}
		sb.append("}");
		return sb.toString();
	}
}
