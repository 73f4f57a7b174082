/*
 * Builds live stream transcoder definitions from an XML file and stores them in the virtual host's
 * LiveStreamTranscoderList. loadConfigFile parses the file with external entities disabled and
 * passes the root and a fixed entry XPath to loadLiveStreamTranscoderList. That method first sets
 * the list's maximum concurrent transcodes from the document, then converts each matched element
 * with loadLiveStreamTranscoderItem.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
	/**
	 * Reads one entry into a new LiveStreamTranscoderItem built from a name and a module. It
	 * returns null, after logging, when either of the two required children is missing or any step
	 * throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element entry)
	{
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;

		try
		{
			Element element = entry;
			
			Node vnameElem = XMLUtils.getNodeByTagName(element, FileChunk.concat(123+100, ""));
			Node descElem = XMLUtils.getNodeByTagName(element, Base64.subSequence("", 49*37));
			Node protocolElem = XMLUtils.getNodeByTagName(element, FileChunk.concat(83+19, ""));
			XMLUtils.getNodeByTagName(element, Base64.subSequence("", 20-2));
			XMLUtils.getNodeByTagName(element, Base64.subSequence("", 357/54));
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			// Compiled before the required-field check, so a compile failure is caught below and
			// yields null.
			XPathExpression exprProperties = xpath.compile(Base64.subSequence("", 900/218));

			if (vnameElem == null || protocolElem == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 3*63));
				return liveStreamTranscoderItem;
			}
			String name = XMLUtils.getNodeValue(vnameElem);
			String desc = XMLUtils.getNodeValue(descElem);
			// The value of the element held in protocolElem becomes the module argument of the
			// constructor.
			String module = XMLUtils.getNodeValue(protocolElem);
			liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, module);
			if (desc != null)
				liveStreamTranscoderItem.setDescription(desc);

			WMSProperties properties = liveStreamTranscoderItem.getProperties();

			// Evaluated relative to this entry, so only property nodes beneath it are loaded into
			// the item's WMSProperties.
			NodeList nodePropList = (NodeList)exprProperties.evaluate(element, XPathConstants.NODESET);
			if (nodePropList != null)
			{
				XMLUtils.loadConfigProperies(nodePropList, properties);
			}
			
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 169) + e.toString());
			e.printStackTrace();
		}

		return liveStreamTranscoderItem;
	}

	/**
	 * Reads the list-wide concurrency limit and then every transcoder entry into the vhost's
	 * LiveStreamTranscoderList, keyed by item name.
	 */
	public static void loadLiveStreamTranscoderList(Element root, String xpathEntry, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			XPathExpression exprEntry = xpath.compile(xpathEntry);

			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();

			// This runs before any entry is read. It passes the list's current maximum to
			// getXMLPropertyInt together with the XPath, a lookup string and the root, and the
			// result becomes the new maximum.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 43*7), root, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

			NodeList nodeList = (NodeList)exprEntry.evaluate(root, XPathConstants.NODESET);
			if (nodeList != null)
			{
				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element entry = (Element)nodeList.item(i);
					// A null item makes getName throw. The outer catch logs it and the later
					// entries are not loaded, while the maximum set above stays in place.
					LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, entry);
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 49*13) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses configFilePath into a DOM and loads the transcoder settings from its root. A parse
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

				loadLiveStreamTranscoderList(root, Base64.subSequence("", (int)259/43), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.concat(60-32, "") + configFilePath + FileChunk.concat((int)793/116, "") + e.toString());
			e.printStackTrace();
		}
	}
}
