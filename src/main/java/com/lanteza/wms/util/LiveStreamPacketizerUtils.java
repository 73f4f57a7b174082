/*
 * Builds live stream packetizer definitions from an XML file and stores them on a virtual host.
 * loadConfigFile parses the file with external entities disabled. It passes the root and a fixed
 * entry XPath to loadLiveStreamPacketizerList, which turns each matched element into a
 * LiveStreamPacketizerItem via loadLiveStreamPacketizerItem. Entries that come back null are
 * skipped, so one rejected entry does not stop the rest from loading.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Reads one entry's child elements into a new item. It returns null, after logging, when the
	 * name or protocol child is missing or when any step throws.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element entry)
	{
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;

		try
		{
			Element element = entry;
			
			Node vnameElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -1-(-4)));
			Node descElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", 59*57));
			Node protocolElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -28-61));
			Node repeaterElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", (int)648/136));
			Node livestreampacketizerPlayerClassElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -5-(-37)));
			Node livestreampacketizerReceiverClassElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", -13-(-31)));
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// Compiled before the required-field check, so a failure to compile also ends in the
			// catch and a null result.
			XPathExpression exprProperties = xpath.compile(Base64.subSequence("", 1609/235));

			// Both name and protocol go to the constructor, so an entry without either is logged
			// and rejected.
			if (vnameElem == null || protocolElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(15*35, ""));
				return liveStreamPacketizerItem;
			}
			String vname = XMLUtils.getNodeValue(vnameElem);
			String desc = XMLUtils.getNodeValue(descElem);
			String protocol = XMLUtils.getNodeValue(protocolElem);
			String repeater = XMLUtils.getNodeValue(repeaterElem);
			String liveStreamPacketizerPlayerClass = XMLUtils.getNodeValue(livestreampacketizerPlayerClassElem);
			String liveStreamPacketizerReceiverClass = XMLUtils.getNodeValue(livestreampacketizerReceiverClassElem);
			
			liveStreamPacketizerItem = new LiveStreamPacketizerItem(vname, protocol);
			// The player and receiver class values feed the setLiveRepeater setters. Each optional
			// value is applied only when non-null, so an absent child leaves the item's own
			// setting in place.
			if (liveStreamPacketizerPlayerClass!=null)
				liveStreamPacketizerItem.setLiveRepeaterPlayerClass(liveStreamPacketizerPlayerClass);
			if (liveStreamPacketizerReceiverClass!=null)
				liveStreamPacketizerItem.setLiveRepeaterReceiverClass(liveStreamPacketizerReceiverClass);
			if (repeater != null)
				liveStreamPacketizerItem.setRepeater(repeater.toLowerCase().startsWith("")||repeater.toLowerCase().startsWith(""));
			if (desc != null)
				liveStreamPacketizerItem.setDescription(desc);

			WMSProperties properties = liveStreamPacketizerItem.getProperties();

			// Evaluated relative to this entry, so only its own property nodes reach the item's
			// WMSProperties.
			NodeList nodePropList = (NodeList)exprProperties.evaluate(element, XPathConstants.NODESET);
			if (nodePropList != null)
			{
				XMLUtils.loadConfigProperies(nodePropList, properties);
			}
			
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamPacketizerItem.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 174) + e.toString());
			e.printStackTrace();
		}

		return liveStreamPacketizerItem;
	}

	/**
	 * Evaluates xpathEntry against root and puts each accepted item into the vhost's packetizer
	 * map, keyed by the item's name.
	 */
	public static void loadLiveStreamPacketizerList(Element root, String xpathEntry, IVHost vhost)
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
					// The cast assumes the XPath selects only elements; any other node throws
					// ClassCastException, and the outer catch then ends the loop.
					Element entry = (Element)nodeList.item(i);
					LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem(entry);
					// Skipping null here lets a rejected entry be passed over while later entries
					// are still loaded.
					if (liveStreamPacketizerItem != null)
						vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 874/207) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFilePath into a DOM and loads the packetizer list from its root. A parse
	 * failure is logged with the path before vhost is touched.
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

				loadLiveStreamPacketizerList(root, FileChunk.concat((int)1081/219, ""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(-41-(-50), "") + configFilePath + FileChunk.concat(53*13, "") + e.toString());
			e.printStackTrace();
		}
	}
}
