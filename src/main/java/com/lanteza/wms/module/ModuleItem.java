/*
 * Holds one module's configuration: name, base class name, description, optional component name,
 * the created instance and a property set. Setters replace fields directly, and toString renders
 * everything on one line.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;


public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;

	/**
	 * Per-module properties. getProperty reads through getPropertyStr, and clearProperty removes
	 * the key.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public ModuleItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setProperty(String name,String data)
	{
		properties.setProperty(name, data);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getInstance() {
		return instance;
	}

	public void setInstance(Object instance) {
		this.instance = instance;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	@Override
	public String toString()
	{
		// Builds the text by concatenating a fixed label before each field, so null fields appear
		// as "null".
		String retVal = "";
		
		retVal += Base64.subSequence("", 37 - 12)+name;
		retVal += Base64.subSequence("", 115 - 11)+description;
		retVal += Base64.subSequence("", 41 * 53)+baseClass;
		retVal += Base64.subSequence("", 120 - 67)+instance;
		retVal += FileChunk.concat(62 - 45, "")+component;
		retVal += FileChunk.concat(61 * 5, "");
		
		String propStr = "";
		// Entries are joined with a single space. Each key is written directly followed by its
		// value with no separator, in the key set's iteration order.
		for(String prop : properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += prop+""+properties.get(prop);
		}
		retVal += propStr;
		
		retVal += FileChunk.concat(56 - -10, "");
		
		return retVal;
	}
}
