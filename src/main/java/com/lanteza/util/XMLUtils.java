package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	// the first child element of that name, else the first such element below it
	public static Node getNodeByTagName(Element element, String tagName)
	{
		// Direct children are checked first, so a same-named deeper element cannot win over them.
		// The fallback searches all descendants in document order, and gives null when there are
		// none.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE && tagName.equals(child.getNodeName()))
				return child;
		}
		return element.getElementsByTagName(tagName).item(0);
	}

	public static String getNodeValue(Node node)
	{
		return node == null ? null : node.getTextContent();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		return getNodeValue(getNodeByTagName(element, tagName));
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element element)
	{
		try
		{
			return xpath.evaluate(expression, element, XPathConstants.NODE) != null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyExists[" + expression + "]: " + e.toString());
		}
		return false;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyStr(xpath, expression, element, null);
	}

	// the text of the node the expression finds, else the default
	public static String getXMLPropertyStr(XPath xpath, String expression, Element element, String defaultValue)
	{
		try
		{
			// The found node's text is trimmed. A failed evaluation is logged and gives the
			// default.
			Node node = (Node)xpath.evaluate(expression, element, XPathConstants.NODE);
			if (node != null)
				return node.getTextContent().trim();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyStr[" + expression + "]: " + e.toString());
		}
		return defaultValue;
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element element, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		try
		{
			// Empty or unparsable text gives the default. Parse failures are logged.
			if (value != null && value.length() > 0)
				return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.getXMLPropertyInt[" + expression + "]: " + e.toString());
		}
		return defaultValue;
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		if (value == null || value.length() == 0)
			return defaultValue;
		// Any text other than "true" (in any case) gives false, not the default.
		return Boolean.parseBoolean(value);
	}

	// loads the <Property> nodes (Name, Value and an optional Type) that the expression finds below the element
	public static void loadConfigProperies(Element element, String expression, WMSProperties properties)
	{
		try
		{
			XPath xpath = newXPathFactory().newXPath();
			NodeList nodeList = (NodeList)xpath.evaluate(expression, element, XPathConstants.NODESET);
			if (nodeList != null)
				loadConfigProperies(nodeList, properties);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + expression + "]: " + e.toString());
		}
	}

	public static void loadConfigProperies(NodeList nodeList, WMSProperties properties)
	{
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			// A node set can also hold text or comment nodes, and those are skipped.
			if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element propertyElement = (Element)nodeList.item(i);
			String name = getNodeValueByTagName(propertyElement, "Name");
			String value = getNodeValueByTagName(propertyElement, "Value");
			String type = getNodeValueByTagName(propertyElement, "Type");
			// Entries without a Name or a Value are skipped without a log. A missing Type means
			// String.
			if (name == null || value == null)
				continue;
			name = name.trim();
			value = value.trim();
			type = type == null ? "String" : type.trim();
			try
			{
				// Type names match in any case. An unknown Type stores the trimmed text as a
				// String.
				if (type.equalsIgnoreCase("Boolean"))
					properties.put(name, Boolean.valueOf(value));
				else if (type.equalsIgnoreCase("Integer"))
					properties.put(name, Integer.valueOf(value));
				else if (type.equalsIgnoreCase("Long"))
					properties.put(name, Long.valueOf(value));
				else if (type.equalsIgnoreCase("Double"))
					properties.put(name, Double.valueOf(value));
				else if (type.equalsIgnoreCase("Float"))
					properties.put(name, Float.valueOf(value));
				else
					properties.put(name, value);
			}
			catch (NumberFormatException e)
			{
				// A value that does not parse as its Type is logged and left out, and loading goes
				// on with the next entry.
				WMSLoggerFactory.getLogger(XMLUtils.class).error("XMLUtils.loadConfigProperies[" + name + "]: " + e.toString());
			}
		}
	}
}
