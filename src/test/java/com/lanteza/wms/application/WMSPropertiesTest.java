package com.lanteza.wms.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// typed reads of configuration properties, whether loaded typed or as text, fall back to the default on bad values
public class WMSPropertiesTest
{
	@Test
	public void typedReadsConvertOrFallBack()
	{
		WMSProperties props = new WMSProperties();
		props.put("intText", " 42 ");
		props.put("intTyped", Integer.valueOf(7));
		props.put("longText", "5000000000");
		props.put("boolText", "TRUE");
		props.put("boolTyped", Boolean.FALSE);
		props.put("bad", "abc");

		assertEquals(42, props.getPropertyInt("intText", 1));
		assertEquals(7, props.getPropertyInt("intTyped", 1));
		assertEquals(5000000000L, props.getPropertyLong("longText", 1));
		assertEquals(2.5, props.getPropertyDouble("missing", 2.5), 0.0);
		assertTrue(props.getPropertyBoolean("boolText", false));
		assertFalse(props.getPropertyBoolean("boolTyped", true));
		assertEquals(3, props.getPropertyInt("bad", 3));
		assertTrue(props.getPropertyBoolean("bad", true));
		assertEquals("7", props.getPropertyStr("intTyped"));
		assertEquals("dflt", props.getPropertyStr("missing", "dflt"));

		WMSProperties copy = new WMSProperties();
		copy.put("intTyped", "old");
		WMSProperties.cloneProperties(props, copy);
		assertEquals(7, copy.getPropertyInt("intTyped", 0));
	}
}
