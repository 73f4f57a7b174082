package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

// an AMF3 ByteArray; in AMF0 it is written as an AMF3 value after the switch marker
public class AMFDataByteArray extends AMFData
{
	private byte data[];

	public AMFDataByteArray(byte data[])
	{
		type = DATA_TYPE_BYTEARRAY;
		this.data = data;
	}

	public Object getValue()
	{
		return data;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Reads a whole value with its marker. Anything other than a byte array leaves data
		// unchanged.
		AMFData value = AMFData.deserializeInnerObject(buffer, context);
		if (value instanceof AMFDataByteArray)
			data = ((AMFDataByteArray) value).data;
	}

	public void serialize(DataOutputStream stream, AMFDataContextSerialize context)
	{
		try
		{
			// AMF0 has no byte array type, so in AMF0 the 0x11 marker first switches to AMF3.
			if (context.isAMF0())
				stream.write(0x11);
			stream.write(0x0C);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(stream, ref << 1);
				return;
			}
			AMF3Utils.serializeInt(stream, data.length << 1 | 1);
			stream.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}
