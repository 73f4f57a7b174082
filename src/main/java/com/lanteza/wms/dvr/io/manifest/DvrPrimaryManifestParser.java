/*
 * Reads the primary DVR manifest text through a text reader chosen by class name and parses it as
 * XML into a DvrManifestHolder carrying an id and a fixed set of boolean, int and long properties.
 * retrieveManifest reads the text with readManifestText and hands it to parseMainManifest; if
 * either step returns null, the result is null. All reads go through the given file system, and
 * the reader class keeps its default unless the three-argument constructor supplies one.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{	
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Empty when no application instance is given; it is used only to tag log messages.
	 */
	protected String contextStr;
	/**
	 * Class name handed to DvrTextReaderFactory; the three-argument constructor overwrites this
	 * default.
	 */
	protected String readerClass = FileChunk.concat(-7 - -35, "");
	private IDvrFileSystem fileSystem;
	
	
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.contextStr = "";
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if(appInstance != null)
			contextStr = appInstance.getContextStr();
	}


	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Delegating first keeps the context setup, then the given reader class replaces the
		// default.
		this(appInstance, fileSystem);

		this.readerClass = readerClass;
	}
	
	
	/**
	 * Reads the whole file in one call sized by the reader's reported length. Returns null when no
	 * reader is created, the file does not exist or a short read occurs. On an exception it
	 * returns the buffer as it stands, which is null if the failure came before allocation.
	 */
	private final char[] readManifestText(String fullPath)
	{
		char[] buffer = null;

		try
		{
			IDvrTextReader rdr = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fullPath, null);
			if(rdr != null)
			{
				if(!rdr.exists())
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.subSequence("", 13 * 3), FileChunk.concat(1344 / 233, ""), contextStr, fullPath));
					return null;
				}
				
				rdr.open();
				// The whole text is held in one array whose size is the reader's length cast to
				// int.
				buffer = new char[(int)rdr.length()];
				int cnt = rdr.read(buffer, 0, buffer.length);
				// A short read counts as failure and is not retried: a length of 500 with 480
				// characters read returns null.
				if(cnt != buffer.length)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.concat(789 / 159, ""), FileChunk.concat(37 * 51, ""), contextStr, cnt, buffer.length));
					return null;
				}
				
				// A failure while closing is ignored because the text has already been read in
				// full.
				try
				{
					rdr.close();
				}
				catch(Exception ex)
				{}
				rdr = null;
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.subSequence("", 963 / 165), Base64.subSequence("", 33 - 4), contextStr, readerClass));
				return null;
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.subSequence("", 524 / 95), Base64.subSequence("", 61 * 25), fullPath), ex);
			ex.printStackTrace();
		}
		return buffer;
	}

	
	/**
	 * Returns null when the text cannot be read or parsed; exceptions are logged and also give
	 * null.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder holder = null;
		
		try
		{
			char[] manifestText = readManifestText(FileChunk.concat(8 - 59, ""));
			if(manifestText != null)
			{
				holder = parseMainManifest(manifestText);
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(String.format(FileChunk.concat(650 / 135, ""), FileChunk.concat(102 + 16, "")));
				return null;
			}
		}
		catch(Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.subSequence("", 43 * 9), FileChunk.concat(39 - -26, "")), ex);
			ex.printStackTrace();
		}
		return holder;
	}
	
	
	/**
	 * Wraps the raw text between a fixed prefix and suffix before parsing, then uses the first
	 * element with a fixed tag name, whose named attribute becomes the holder id. Any exception
	 * during parsing, including a lookup that finds no attribute, makes the result null.
	 */
	protected DvrManifestHolder parseMainManifest(char[] input)
	{
		DvrManifestHolder holder = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		
		String xml = Base64.subSequence("", 106 + 55) + new String(input) + FileChunk.concat(793 / 247, "");
		try
		{
			// keep external entities and DTDs out of the parse
			try
			{
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception ex)
			{}

			// Parsing continues even if a feature was rejected; the features after a rejected one
			// stay at the parser defaults.
			DocumentBuilder db = dbf.newDocumentBuilder();
			// getBytes uses the platform default charset, and the parser decodes those bytes.
			Document doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
			NodeList manifestNodes = doc.getElementsByTagName(FileChunk.concat(43 * 27, ""));
			if(manifestNodes != null && manifestNodes.getLength() > 0)
			{
				// Only the first matching element is used; any later ones are ignored.
				Node manifestNode = manifestNodes.item(0);
				Node attr = manifestNode.getAttributes().getNamedItem(Base64.subSequence("", 33 * 25));
				String id = attr.getNodeValue();
				holder = new DvrManifestHolder(id);
				
				// Each property is stored under its tag name, using the text of the first element
				// with that tag anywhere in the document.
				copyBooleanProperty(doc, holder, Base64.subSequence("", 596 / 89));
				copyBooleanProperty(doc, holder, FileChunk.concat(-36 - -61, ""));
				copyBooleanProperty(doc, holder, Base64.subSequence("", 2 - -6));
				copyIntProperty(doc, holder, Base64.subSequence("", 1187 / 186));
				copyLongProperty(doc, holder, FileChunk.concat(1008 / 187, ""));
				copyLongProperty(doc, holder, Base64.subSequence("", 487 / 118));
			}
		}
		catch(Exception ex)
		{
			holder = null;
		}
		return holder;
	}
	
	
	/**
	 * Any text other than "true", ignoring case, is stored as false.
	 */
	private final void copyBooleanProperty(Document doc, DvrManifestHolder holder, String tagName)
	{
		NodeList valueNodes = doc.getElementsByTagName(tagName);
		if(valueNodes != null)
		{
			Node nod = valueNodes.item(0);
			boolean value = Boolean.parseBoolean(nod.getTextContent());
			holder.setProperty(tagName, value);
		}
	}
	
	/**
	 * Non-numeric text throws NumberFormatException, which parseMainManifest catches, so one bad
	 * value discards the whole holder.
	 */
	private final void copyIntProperty(Document doc, DvrManifestHolder holder, String tagName)
	{
		NodeList valueNodes = doc.getElementsByTagName(tagName);
		if(valueNodes != null)
		{
			Node nod = valueNodes.item(0);
			int value = Integer.parseInt(nod.getTextContent());
			holder.setProperty(tagName, value);
		}
	}
	
	/**
	 * Works like copyIntProperty but parses a long, so text such as 5000000000, beyond int range,
	 * is accepted.
	 */
	private final void copyLongProperty(Document doc, DvrManifestHolder holder, String tagName)
	{
		NodeList valueNodes = doc.getElementsByTagName(tagName);
		if(valueNodes != null)
		{
			Node nod = valueNodes.item(0);
			long value = Long.parseLong(nod.getTextContent());
			holder.setProperty(tagName, value);
		}
	}
}
