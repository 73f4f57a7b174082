/*
 * Reads an XML server config file and merges each virtual-host element it selects into the shared
 * name-to-item map of a VHostList. Each selected element must have a name child and a config-dir
 * child, and may have a connection-limit child. An existing item is found by name and refilled in
 * place; otherwise a new item is added. The list is then told whether the item was created or
 * updated. Parse and processing errors are logged rather than thrown, so the caller never sees an
 * exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	/**
	 * Parses the file, then selects the virtual-host elements with an XPath expression evaluated
	 * against the root element. Any exception, from parsing or from a single element, ends the
	 * whole pass, so later elements in the file are not applied.
	 */
	public static void loadConfigFile(VHostList vHostList, String serverConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 15 * 29) + serverConfigFile);
		try
		{
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		// do not resolve external entities while parsing the config file
    		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
    		Document doc = dBuilder.parse(serverConfigFile);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			// This is the list's own map, not a copy, so entries added here appear in the list at
			// once; other code that uses it is expected to lock on the same object.
			Map<String, VHostItem> vHostItems = vHostList.getVHostMap();
			if(doc != null)
			{
				Element rootElement = doc.getDocumentElement();
				XPathExpression expr = xpath.compile(Base64.subSequence("", 7 * 3));
				NodeList list = (NodeList) expr.evaluate(rootElement, XPathConstants.NODESET);
				if(list!=null)
				{
	        	    for (int i = 0; i < list.getLength(); i++)
	        	    {
	        	    	Element vHost = (Element) list.item(i);
	
	        	    	Node nameNode = XMLUtils.getNodeByTagName(vHost, Base64.subSequence("", 47 * 15));
	        	    	Node configDirNode = XMLUtils.getNodeByTagName(vHost, FileChunk.concat(-2 - 27, ""));
	        	    	Node connectionLimit = XMLUtils.getNodeByTagName(vHost, FileChunk.concat(364 / 102, ""));
	        	    	
	        	    	// An element lacking either required child is skipped with an error naming
	        	    	// the file, and the loop goes on to the next element.
	        	    	if (nameNode != null && configDirNode != null)
	        	    	{
	        	    		String name = XMLUtils.getNodeValue(nameNode);
	        	    		String configDir = XMLUtils.getNodeValue(configDirNode);
	        	    		String connectionLimitStr = null;
	        	    		
	        	    		if (connectionLimit != null)
	        	    		{
	        	    			connectionLimitStr = XMLUtils.getNodeValue(connectionLimit);
	        	    		}
	        	    			        	    			
	        	    		boolean isNewItem = false;

	        	    		VHostItem vHostItem = null;
	        	    		
	        	    		// Lookup and insert share one lock, so two concurrent loads cannot
	        	    		// both create an item for the same name.
	        	    		synchronized(vHostItems)
	        	    		{
	        	    			vHostItem = vHostItems.get(name);
	        	    			if(vHostItem==null)
	        	    			{
	        	    				vHostItem = new VHostItem();
	        	    				vHostItems.put(name, vHostItem);
	        	    				isNewItem = true;
	        	    			}
	        	    		}
	        	    		
	        	    		if(vHostItem!=null)
	        	    		{
	        	    			// A known name reuses the same VHostItem object, so references
	        	    			// held elsewhere see the refreshed values rather than a stale
	        	    			// copy.
	        	    			vHostItem.reset();
	        	    			vHostItem.setVisited(true);
	        	    			vHostItem.setName(name);
	        	    			if(connectionLimitStr!=null)
	        	    				vHostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
	        	    			// Environment variable references in the directory are expanded
	        	    			// before it is stored, so the item holds the resolved path.
	        	    			vHostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
	        	    			
	        	    			if(isNewItem)
	        	    				vHostList.notifyVHostItemCreate(vHostItem);
	        	    			else
	        	    				vHostList.notifyVHostItemUpdate(vHostItem);
	        	    		}
	        	    		
	    		    		WMSLoggerFactory.getLogger(StreamUtils.class).debug(vHostItem.toString());
	        	    	}
	        	    	else
	        	    		WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.concat(124 + 117, "") + serverConfigFile + FileChunk.concat(55 - 4, ""));
	        	    }
				}
			}
		}
		catch (Exception e)
		{
			// Logs the file path and the exception text, then prints the stack trace; nothing is
			// rethrown.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.concat(53 - 13, "") + serverConfigFile + Base64.subSequence("", 10 - -24) + e.toString());
			e.printStackTrace();
		}
	}

}
