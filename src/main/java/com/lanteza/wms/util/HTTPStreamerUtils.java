/*
 * Builds HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file with external entities disabled. It then hands the root
 * element and a fixed entry XPath to loadHTTPStreamerList, which turns each matched element into
 * an item through loadHTTStreamerItem and stores it in the vhost's streamer map and order list.
 * Each method catches its own exceptions, logs them and prints the stack trace, so a bad file or
 * entry is never thrown back to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

public class HTTPStreamerUtils
{
	/**
	 * Reads the child elements of one entry into a new HTTPStreamerItem. It returns null, after
	 * logging, when the name or protocol child is missing or when any step throws.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element entry)
	{
		HTTPStreamerItem httpStreamerItem = null;

		try
		{
			Element element = entry;

			Node vnameElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", 181/32));
			Node descElem = XMLUtils.getNodeByTagName(element, FileChunk.concat(63*25, ""));
			Node protocolElem = XMLUtils.getNodeByTagName(element, FileChunk.concat(45*25, ""));
			Node applicationContextClassElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -25-21));
			Node idleFrequencyContextClassElem = XMLUtils.getNodeByTagName(element, FileChunk.concat((int)227/36, ""));
			Node requestFilterElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -42-3));
			Node livestreampacketizerElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", 996/159));
			Node livestreamrepeaterElem = XMLUtils.getNodeByTagName(element, FileChunk.concat(27-24, ""));

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// The properties expression is compiled before the required-field check, so a compile
			// failure lands in the catch below and also yields null.
			XPathExpression exprProperties = xpath.compile(FileChunk.concat((int)1102/197, ""));
			
			// Name and protocol are both needed by the constructor, so an entry lacking either is
			// rejected here.
			if (vnameElem == null || protocolElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(45*9, ""));
				return httpStreamerItem;
			}
			String vname = XMLUtils.getNodeValue(vnameElem);
			String desc = XMLUtils.getNodeValue(descElem);
			String protocol = XMLUtils.getNodeValue(protocolElem);
			String applicationContextClassName = XMLUtils.getNodeValue(applicationContextClassElem);
			String requestFilter = XMLUtils.getNodeValue(requestFilterElem);
			String liveStreamPacketizer = XMLUtils.getNodeValue(livestreampacketizerElem);
			String liveStreamRepeater = XMLUtils.getNodeValue(livestreamrepeaterElem);
			String idleFrequencyString = XMLUtils.getNodeValue(idleFrequencyContextClassElem);
			
			httpStreamerItem = new HTTPStreamerItem(vname, protocol);
			// Each optional setting is applied only when its value is non-null; otherwise the item
			// keeps whatever the constructor gave it.
			if (applicationContextClassName != null)
				httpStreamerItem.setApplicationContextClass(applicationContextClassName);
			if (desc != null)
				httpStreamerItem.setDescription(desc);
			if (requestFilter != null)
				httpStreamerItem.setRequestFilter(requestFilter);
			if (liveStreamPacketizer != null)
				httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);
			if (liveStreamRepeater != null)
				httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
			if (idleFrequencyString != null)
			{
				// -1 means no usable value. A non-numeric string leaves it at -1 because the empty
				// catch swallows the parse error, so only a positive integer such as "30" reaches
				// setIdleFrequency, while "0" or "-5" are ignored as well.
				int idleFrequencyValue = -1;
				try
				{
					idleFrequencyValue = Integer.parseInt(idleFrequencyString);
				}
				catch(Exception e){}
					
				if (idleFrequencyValue > 0)
					httpStreamerItem.setIdleFrequency(idleFrequencyValue);
			}

			WMSProperties properties = httpStreamerItem.getProperties();

			// Evaluated relative to this entry, so only property nodes under it are copied into
			// the item's own WMSProperties.
			NodeList nodePropList = (NodeList)exprProperties.evaluate(element, XPathConstants.NODESET);
			if (nodePropList != null)
			{
				XMLUtils.loadConfigProperies(nodePropList, properties);
			}
			
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 600/157) + e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * Evaluates xpathEntry against root and registers every matched element under its name, adding
	 * each name to the order collection as it is met, so registration follows document order. A
	 * null item from loadHTTStreamerItem makes getName throw; the outer catch logs it, and the
	 * entries after it are not loaded.
	 */
	public static void loadHTTPStreamerList(Element root, String xpathEntry, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprEntry = xpath.compile(xpathEntry);
			NodeList nodeList = (NodeList)exprEntry.evaluate(root, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					// The cast assumes the XPath selects only elements; any other node type throws
					// ClassCastException into the outer catch.
					Element entry = (Element)nodeList.item(i);
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem(entry);
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(44-39, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFilePath into a DOM and loads the streamer list from its root. A parse failure
	 * is logged together with the path before vhost is touched.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(configFilePath);

			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				loadHTTPStreamerList(root, Base64.subSequence("", 24-(-40)), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 15*27) + configFilePath + FileChunk.concat(-60-(-37), "") + e.toString());
			e.printStackTrace();
		}
	}
}
