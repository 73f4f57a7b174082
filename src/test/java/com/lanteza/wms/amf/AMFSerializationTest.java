package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;

import org.junit.Test;

public class AMFSerializationTest
{
	static AMFDataList command()
	{
		AMFDataObj obj = new AMFDataObj();
		obj.put("app", "live");
		obj.put("fpad", false);
		obj.put("audioCodecs", new AMFDataItem(3191.0));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem("a"));
		array.add(new AMFDataItem(new Date(1000)));
		obj.put("list", array);
		AMFDataList list = new AMFDataList();
		list.add("connect");
		list.add(1.0);
		list.add(obj);
		list.add(new AMFDataItem());
		return list;
	}

	// AMF0 as a player writes it, and the same command with its object switched to AMF3
	@Test
	public void commandRoundTripsInAMF0AndAMF3()
	{
		for (int encoding : new int[] {0, 3})
		{
			byte bytes[] = command().serialize(encoding);
			AMFDataList read = new AMFDataList(bytes);
			assertEquals(4, read.size());
			assertEquals("connect", read.getString(0));
			AMFDataObj obj = read.getObject(2);
			assertEquals("live", obj.getString("app"));
			assertEquals(3191, obj.getInt("audioCodecs"));
			AMFDataArray array = (AMFDataArray) obj.get("list");
			assertEquals(new Date(1000), array.get(1).getValue());
			assertEquals(AMFData.DATA_TYPE_NULL, read.get(3).getType());
			assertArrayEquals(bytes, read.serialize(encoding));
		}
		assertEquals(0x11, command().serialize(3)[19]);
	}

	// AMF3 writes a repeated object and string as references and its integers in 1 to 4 bytes
	@Test
	public void amf3ReferencesAndIntegers()
	{
		AMFDataObj shared = new AMFDataObj();
		shared.put("name", "value");
		AMFDataObj outer = new AMFDataObj();
		outer.put("first", shared);
		outer.put("second", shared);
		outer.put("again", "value");
		AMFDataArray numbers = new AMFDataArray();
		int values[] = {0, 127, 128, 16383, 16384, 2097151, 2097152, 268435455, -1, -268435456};
		for (int value : values)
			numbers.add(new AMFDataItem(value));
		outer.put("numbers", numbers);
		AMFDataList list = new AMFDataList();
		list.add(outer);

		AMFDataObj read = new AMFDataList(list.serialize(3)).getObject(0);
		assertSame(read.get("first"), read.get("second"));
		assertEquals("value", read.getString("again"));
		AMFDataArray readNumbers = (AMFDataArray) read.get("numbers");
		for (int i = 0; i < values.length; i++)
			assertEquals(values[i], ((AMFDataItem) readNumbers.get(i)).intValue());
	}
}
