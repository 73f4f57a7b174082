/*
 * Resolves alias files and loads MediaCaster settings from XML. Each of the three handle*AliasFile
 * methods does the same thing for a different file suffix: when the source name ends with that
 * suffix and a file of that name exists under the application's stream storage path, the first
 * accepted line of the file becomes the new source name; otherwise the source comes back
 * unchanged. loadConfigFile parses a configuration file into the virtual host's
 * MediaCasterSettings and then hands the same root element to loadMediaCasterList.
 * loadMediaCasterList calls loadMediaCaster once per matching element and stores each valid item
 * in the host's MediaCaster definitions by name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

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

public class MediaCasterUtils 
{
	
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns the source name to use for playback: the first accepted line of the matching file,
	 * or the given source when the suffix does not match, the file is missing, no line is accepted
	 * or reading fails.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String source)
	{
		String outputSource=source;
		
		BufferedReader input = null;
				
		try
		{
			// The source is lowercased before the suffix test; a null source throws here, is
			// caught below, and null is returned.
			if (source.toLowerCase().endsWith(FileChunk.concat(35 * 17, "")))
			{
				String content = null;

				// The file path is the storage path joined directly to the source name, so the
				// source has to resolve relative to that storage path.
				String playFile = appInstance.getStreamStoragePath() + "" + source;
				File f = new File(playFile);
				// A missing file is not logged; the caller simply gets the original source back.
				if (f.exists())
				{			
					input = new BufferedReader(new FileReader(f));
	
					boolean gotStream = false;

					// the first accepted line replaces the source name
					while ((content = input.readLine()) != null)
					{
						// Lines are trimmed first, so a line that holds only spaces counts as
						// empty.
						content =  content.trim();
						if (!content.startsWith( "" ) && content.length() != 0)
						{
							outputSource=content;
							gotStream = true;
							break;
						}
					}
					// Closing and clearing the reader here means the close block after the catch
					// only runs when an exception cut reading short.
					input.close();
					input=null;
					
					// The file existed but gave no usable line, so the warning names both the
					// source and the full path that was read.
					if (!gotStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.subSequence("", 33 * 21) + source + FileChunk.concat(39 * 3, "") + playFile);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, including an unreadable file, is only logged; the method still returns
			// whatever outputSource held at that point.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( FileChunk.concat(3 * 55, "") + source + Base64.subSequence("", 53 * 55) + e.toString() );
		}

		// Closes a reader left open by an exception so the file handle is not kept.
		if (input!=null)
		{		
			try
			{
				input.close();
				input=null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( Base64.subSequence("", 9 * 13) + source + Base64.subSequence("", -9 - -2) + e.toString() );
			}
			
		}
		
		return outputSource;
	}
	
	/**
	 * Does the same job as handlePlayAliasFile, but tests the source against the suffix used for
	 * stream aliases.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String source)
	{
		String outputSource=source;
		
		BufferedReader input = null;
				
		try
		{
			if (source.toLowerCase().endsWith(FileChunk.concat(862 / 209, "")))
			{
				String content = null;

				String sourceFile = appInstance.getStreamStoragePath() + "" + source;
				File f = new File(sourceFile);
				if (f.exists())
				{			
					input = new BufferedReader(new FileReader(f));
	
					boolean gotStream = false;

					// the first accepted line replaces the source name
					while ((content = input.readLine()) != null)
					{
						content =  content.trim();
						if (!content.startsWith( "" ) && content.length() != 0)
						{
							outputSource=content;
							gotStream = true;
							break;
						}
					}
					input.close();
					input=null;
					
					if (!gotStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.concat(-3 - 59, "") + source + Base64.subSequence("", 107 - 103) + sourceFile);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( Base64.subSequence("", 57 - 5) + source + FileChunk.concat(494 / 135, "") + e.toString() );
		}

		if (input!=null)
		{		
			try
			{
				input.close();
				input=null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( FileChunk.concat(972 / 196, "") + source + Base64.subSequence("", 125 - 49) + e.toString() );
			}
			
		}
		
		return outputSource;
	}

	
	/**
	 * Does the same job as handlePlayAliasFile, but tests the source against the suffix used for
	 * repeat aliases.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String source)
	{
		
		String outputSource=source;
		
		BufferedReader input = null;
				
		try
		{
			if (source.toLowerCase().endsWith(FileChunk.concat(33 * 7, "")))
			{
				String content = null;

				String sourceFile = appInstance.getStreamStoragePath() + "" + source;
				File f = new File(sourceFile);
				if (f.exists())
				{			
					input = new BufferedReader(new FileReader(f));
	
					boolean gotStream = false;

					// the first accepted line replaces the source name
					while ((content = input.readLine()) != null)
					{
						content =  content.trim();
						if (!content.startsWith( "" ) && content.length() != 0)
						{
							outputSource=content;
							gotStream = true;
							break;
						}
					}
					input.close();
					input=null;
					
					if (!gotStream)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.concat(25 + 66, "") + source + FileChunk.concat(21 * 37, "") + sourceFile);
					}
				
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( Base64.subSequence("", 4 - 44) + source + FileChunk.concat(51 * 41, "") + e.toString() );
		}

		if (input!=null)
		{		
			try
			{
				input.close();
				input=null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error( Base64.subSequence("", 55 * 35) + source + Base64.subSequence("", 13 + 47) + e.toString() );
			}
			
		}
		
		return outputSource;
	}
	
	
	/**
	 * Builds a MediaCasterItem from one configuration element and returns null when a required
	 * child is missing or an error occurs before the item is created.
	 */
	public static MediaCasterItem loadMediaCaster(Element el)
	{
		MediaCasterItem mci = null;
		try
		{
	    	Element mcElement = el;
	    	
			Node nodeName = XMLUtils.getNodeByTagName(mcElement, Base64.subSequence("", -51 - -49));	
			Node nodeSource = XMLUtils.getNodeByTagName(mcElement, Base64.subSequence("", 45 * 51));
			Node nodeTarget = XMLUtils.getNodeByTagName(mcElement, Base64.subSequence("", -45 - -46));
			Node nodeConnTimeout = XMLUtils.getNodeByTagName(mcElement, Base64.subSequence("", -20 - -64));
			Node nodeKeepAliveTime = XMLUtils.getNodeByTagName(mcElement, FileChunk.concat(326 / 101, ""));
			
			String xPathPropertySearch = FileChunk.concat(668 / 188, "");
						
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath  xpath = factory.newXPath();
			// The property XPath is compiled before the required-field check, so a compile error
			// skips item creation and returns null.
			XPathExpression exprProp = xpath.compile(xPathPropertySearch);	
		      	
			// Name, source and target are all required; the timeout, keep-alive, description and
			// properties children are optional.
			if (nodeName!=null && nodeSource!=null && nodeTarget!=null)
			{
		    	String name = XMLUtils.getNodeValue(nodeName);
		    	String source = XMLUtils.getNodeValue(nodeSource);
		    	String target = XMLUtils.getNodeValue(nodeTarget);
		    	    	
		    	mci=new MediaCasterItem(name, source, target);
		    	
		    	if (nodeConnTimeout!=null)
		    	{
		    		String connTimeout=XMLUtils.getNodeValue(nodeConnTimeout);
		    		try
		    		{
		    			// A value such as "5000" sets the timeout to 5000, while "5s" throws
		    			// NumberFormatException, which is logged, and the item keeps its existing
		    			// timeout.
		    			int val=Integer.parseInt(connTimeout);
		    			mci.setConnectionTimeout(val);
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(53 - 24, "")+e.toString());	
		    		}
		    	}
		    	
		    	if (nodeKeepAliveTime!=null)
		    	{
		    		String keepAliveTime=XMLUtils.getNodeValue(nodeKeepAliveTime);
		    		try
		    		{
		    			// Parsed the same way as the connection timeout; a non-numeric value
		    			// leaves the keep-alive time unchanged.
		    			int val=Integer.parseInt(keepAliveTime);
		    			mci.setKeepAliveTime(val);
		    		}
		    		catch(Exception e)
		    		{
		    			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 51 + 60)+e.toString());	
		    		}
		    	}
		    	
		    	Element theDescription = (Element)XMLUtils.getNodeByTagName(mcElement, Base64.subSequence("", 21 * 43));
		    	if(theDescription!=null)
		    	{
		    		mci.setDescription(XMLUtils.getNodeValue(theDescription));
		    	}
		    	
				WMSProperties props = mci.getProperties();
										
				// The XPath is evaluated relative to this element, so only this caster's property
				// nodes are loaded into its properties.
				NodeList nodeList = (NodeList) exprProp.evaluate(mcElement, XPathConstants.NODESET);
				if (nodeList!=null)
				{
					XMLUtils.loadConfigProperies(nodeList,props);
				}
		    
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mci.toString());	    	
		    }
		    else
		    {
		    	// The item stays null, which tells loadMediaCasterList to skip this entry.
		    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(-40 - -44, ""));
		    }
		}
		catch(Exception e)
		{
			// Because mci is assigned early, an exception thrown after construction returns the
			// partly filled item rather than null.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 7 - -44)+e.toString());
			e.printStackTrace();
		}

		return mci;
	}
	
	/**
	 * Runs xPathSearch against doc and registers each element that loadMediaCaster turns into an
	 * item in the host's MediaCaster definitions, keyed by item name.
	 */
	public static void loadMediaCasterList(Element doc, String xPathSearch, IVHost vhost)
	{
		try
		{
			XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath  xpath = factory.newXPath();
	
			XPathExpression expr = xpath.compile(xPathSearch);	
			NodeList nodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			
		    if (nodeList!=null)
		    {
		    	for(int i=0; i<nodeList.getLength();i++)
		    	{
		    		// Each node is cast to Element, so the expression has to select elements only.
		    		Element mcElement = (Element)nodeList.item(i);
		    		MediaCasterItem mcItem=loadMediaCaster(mcElement);
		    		// invalid entries are already logged; skip them
		    		if (mcItem!=null)
		    		{
		    	    	// Items registered before an exception in a later element stay registered;
		    	    	// the outer catch only logs.
		    	    	vhost.getMediaCasterList().getMediaCasterDefs().put(mcItem.getName(),mcItem);
		    		}
		    	}
		    }	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(112 + 50, "")+e.toString());
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Reads the MediaCaster configuration file at fileName and applies it to vhost: first the
	 * processor count, then the optional host/port block, then the caster list.
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{	
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", -64 - 50) + fileName);
		try 
		{
		    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		    // Turning off external general and parameter entities stops the parser from loading
		    // outside resources that the file refers to.
		    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	
		    Document doc = docBuilder.parse(fileName);
		    
		    XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath  xpath = factory.newXPath();

		    if (doc!=null)
		    {
		    	Element domElement = doc.getDocumentElement();
		    		
		    	MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
		    		
		    	String xPathSearch = Base64.subSequence("", 12 - -8);
		    	// The current processor count is passed as the fallback value, and the result is
		    	// written back to the settings.
		    	int httpRequestProcessors = XMLUtils.getXMLPropertyInt(xpath, xPathSearch, domElement, mediaCasterSettings.getMediaCasterProcessorCount());
		    	mediaCasterSettings.setMediaCasterProcessorCount(httpRequestProcessors);
		    	
				XPathExpression exprHostPort = xpath.compile(Base64.subSequence("", 761 / 208));
								   	
				// The host/port block is optional; when it is absent, the existing host/port
				// configuration is left as it is.
				Node nodeHostPort = (Node) exprHostPort.evaluate(domElement, XPathConstants.NODE);
				if (nodeHostPort!=null)
				{
					VHostUtils.loadHostPortConfig((Element)nodeHostPort, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}
				
				// The caster list is searched from the same root element, so its XPath is resolved
				// against the whole document.
				loadMediaCasterList(domElement, Base64.subSequence("", 49 - 1), vhost);
		    }
	    }
	    catch(Exception e)
	    {
	    	// Settings already applied before the failure stay in effect; the error names the file
	    	// and the exception.
	    	WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.concat(255 / 78, "") + fileName + FileChunk.concat(49 * 37, "") + e.toString());
	    	e.printStackTrace();
	    }
	}
}
