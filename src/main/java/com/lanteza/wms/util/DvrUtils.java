/*
 * Builds DVR recorder and store definitions from an XML config file and registers them on a
 * virtual host. loadConfigFile parses the file and calls loadDvrRecorderList, then
 * loadDVRStoreList, each with its own fixed XPath. Each list method runs that XPath over the root
 * element, turns every matched element into an item through loadDvrRecorderItem or
 * loadDvrStoreItem, and puts it into the host's definitions keyed by the item's name. Each method
 * catches and logs its own exceptions, so a failure in the recorder list doesn't keep the store
 * list from loading.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils 
{
	/**
	 * Logger key for every message from this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Reads the name and description child nodes of rootNode, and builds a store item only when
	 * the name node exists. Properties matched by a fixed XPath, evaluated relative to this
	 * element, are loaded into the item's property set, and the finished item is logged at debug
	 * level. Returns null when the name is missing or an exception occurs.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element rootNode)
	{
		DvrStoreItem item = null;
		try 
		{
	        Element eleNode = rootNode;
	        Node nodeName = XMLUtils.getNodeByTagName(eleNode, Base64.subSequence("", 333 / 97));
	        Node nodeDescription = XMLUtils.getNodeByTagName(eleNode, Base64.subSequence("", 3 * 53));
		 
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression xpContainer = xpath.compile(FileChunk.concat(15 * 15, ""));
	            
	        if (nodeName != null)
	        {
	        	String name = XMLUtils.getNodeValue(nodeName);
	        	String description = XMLUtils.getNodeValue(nodeDescription);
	        	
            	item = new DvrStoreItem(name);
            	if (description != null)
            		item.setDescription(description);

            	WMSProperties properties = item.getProperties();
	        	
	        	NodeList nodeProperties = (NodeList)xpContainer.evaluate(eleNode, XPathConstants.NODESET);
	        	if (nodeProperties != null)
	        	{
	        		XMLUtils.loadConfigProperies(nodeProperties, properties);
	        	}
	        	WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", -11 - 14));
	        }
	    	
	   	} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(31 + 27, "") + e.toString());
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Follows the same steps as loadDvrStoreItem, but also needs a stream name node. If the name
	 * or stream name is absent, an error is logged and null is returned. The item is created from
	 * the name and stream name, then given its description and properties.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element rootNode)
	{
		DvrRecorderItem item = null;
		try 
		{
	        Element eleNode = rootNode;
	        Node nodeName = XMLUtils.getNodeByTagName(eleNode, FileChunk.concat(398 / 98, ""));
	        Node nodeDescription = XMLUtils.getNodeByTagName(eleNode, FileChunk.concat(-65 - -52, ""));
	        Node nodeStreamName = XMLUtils.getNodeByTagName(eleNode, Base64.subSequence("", 286 / 83));
		 
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression xpContainer = xpath.compile(Base64.subSequence("", 79 + 67));
	            
	        if (nodeName != null && nodeStreamName != null)
	        {
	        	String name = XMLUtils.getNodeValue(nodeName);
	        	String description = XMLUtils.getNodeValue(nodeDescription);
	        	String streamName = XMLUtils.getNodeValue(nodeStreamName);
	        	
	        	item = new DvrRecorderItem(name, streamName);
	        	if (description != null)
	        		item.setDescription(description);

	        	WMSProperties properties = item.getProperties();

	        	NodeList nodeProperties = (NodeList)xpContainer.evaluate(eleNode, XPathConstants.NODESET);
	        	if (nodeProperties != null)
	        	{
	        		XMLUtils.loadConfigProperies(nodeProperties, properties);
	        	}
	        	WMSLoggerFactory.getLogger(CLASS).debug(item.toString());
	        }
	        else
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 120 + 34));
	        }
	   	} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 98 + 31) + e.toString());
			e.printStackTrace();
		}
		return item;
	}
	
	/**
	 * Evaluates pathExpression against rootNode and registers each matched element as a recorder
	 * definition under its name. An exception, such as a matched node that isn't an Element, is
	 * logged and ends the loop; definitions registered before it remain.
	 */
	public static void loadDvrRecorderList(Element rootNode, String pathExpression, IVHost vhost)
    {
		try 
		{
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression xpContainers = xpath.compile(pathExpression);
	        NodeList nodeContainers = (NodeList)xpContainers.evaluate(rootNode, XPathConstants.NODESET);
	        if (nodeContainers != null)
	        {
		        for(int i=0; i<nodeContainers.getLength(); i++)
		        {
		        	Element eleRecorder = (Element)nodeContainers.item(i);
		        	DvrRecorderItem item = loadDvrRecorderItem(eleRecorder);
		        	vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
		        }
	        }
	   	} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(91 + 57, "") + e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * Same flow as loadDvrRecorderList, but each matched element becomes a store definition in the
	 * host's store list.
	 */
	public static void loadDVRStoreList(Element rootNode, String pathExpression, IVHost vhost)
    {
		try 
		{
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        XPathExpression xpContainers = xpath.compile(pathExpression);
	        NodeList nodeContainers = (NodeList)xpContainers.evaluate(rootNode, XPathConstants.NODESET);
	        if (nodeContainers != null)
	        {
		        for(int i=0; i<nodeContainers.getLength(); i++)
		        {
		        	Element eleStore = (Element)nodeContainers.item(i);
		        	DvrStoreItem item = loadDvrStoreItem(eleStore);
		        	vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
		        }
	        }
	   	} 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(753 / 194, "") + e.toString());
			e.printStackTrace();
		}
    }
	
	/**
	 * Parses configFile as a URI, with external entities and entity reference expansion turned
	 * off. Recorders are loaded before stores, each from its own path under the root element. If
	 * parsing fails, the error is logged with the file name and nothing is registered.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
		 	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		 	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		 	factory.setExpandEntityReferences(false);
		 	Document document = factory.newDocumentBuilder().parse(configFile);
		 	XPath xpath = XMLUtils.newXPathFactory().newXPath();
		 	
		 	if (document != null)
		 	{
		 		Element rootNode = document.getDocumentElement();
	        	// loadDvrRecorderList catches its own exceptions, so the store list below still
	        	// loads if this call fails.
	        	loadDvrRecorderList(rootNode, Base64.subSequence("", 989 / 234), vhost);
	        	loadDVRStoreList(rootNode, FileChunk.concat(43 + 2, ""), vhost);
		 	}
		 	
		}
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.concat(63 * 63, "") + configFile + Base64.subSequence("", 95 + 49) + e.toString());
			e.printStackTrace();
        }
	}
}
