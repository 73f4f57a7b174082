package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * One configured authentication method: a name, the class to instantiate, and its properties.
 */
public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * The properties are never null; they start empty.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getClassName()
	{
		return className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return "AuthenticationItem[name:" + name + " class:" + className + " description:" + description + "]";
	}
}
