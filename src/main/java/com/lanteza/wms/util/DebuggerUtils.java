/*
 * Reads an XML config file and loads the property elements that one XPath matches, evaluated from
 * the document's root element, into the debug server's property set.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils 
{
 	/**
 	 * Turns off external entities and entity reference expansion before parse(File) reads the
 	 * file. Matched properties go into the set returned by server.getProperties(); if the XPath
 	 * matches nothing, that set is left unchanged. Any exception is logged with the file name and
 	 * printed, not thrown.
 	 */
 	public static void loadConfigFile(DebugServer server, File configFile)
	{
		try
		{
		 	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 	factory.setExpandEntityReferences(false);
		 	Document document = factory.newDocumentBuilder().parse(configFile);
		 	XPath xpath = XMLUtils.newXPathFactory().newXPath();
		 	
		 	String propertyExpression = FileChunk.concat(8 + 122, "");
		 	
		 	if (document != null)
		 	{
		 		Element documentElement = document.getDocumentElement();

		        XPathExpression xpContainer = xpath.compile(propertyExpression);
	        	WMSProperties props = server.getProperties();

	        	NodeList nodeProperties = (NodeList)xpContainer.evaluate(documentElement, XPathConstants.NODESET);
	        	if (nodeProperties != null)
	        	{
	        		XMLUtils.loadConfigProperies(nodeProperties, props);
	        	}
		 	}
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.concat(92 + 97, "") + configFile + Base64.subSequence("", 25 * 13) + e.toString());
			e.printStackTrace();
        }
	}
 	
}
