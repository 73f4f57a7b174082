/*
 * Reads a stream's container manifest through a text reader chosen by class name and turns it into
 * a list of DvrEntryHolder objects. retrieveContainerManifest drives the path: readManifestText
 * builds the manifest path under the stream name and loads the whole file into a char array, then
 * parseManifestEntries wraps that text, parses it as XML with DOM and hands each matching element
 * to parseEntryNode, which decodes its attributes. A null result means the text could not be read;
 * an XML error instead yields an empty list, and a bad element is dropped without stopping the
 * rest.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser {

	private static final Class<DvrManifestContainerParser> ownerClass = DvrManifestContainerParser.class;
	
	/**
	 * Class name handed to DvrTextReaderFactory; this default holds unless the three-argument
	 * constructor replaces it.
	 */
	protected String readerClass = Base64.subSequence("", 1305 / 222);
	protected IApplicationInstance appInstance;
	protected String contextStr = "";
	private IDvrFileSystem fileSystem;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem) {
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if(appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass) {
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the full manifest text, or null when no reader could be created, the file does not
	 * exist, or the read returned fewer characters than the reader's length reported.
	 */
	private final char[] readManifestText(String manifestStreamName) {
		IDvrTextReader reader = null;
		char[] data = null;
		try {
		   	// The manifest file sits inside a folder named after the stream: the stream name, then
		   	// the file-system separator, then the name DvrManifestUtils derives from that same
		   	// stream name.
		   	String dvrManifestPath = manifestStreamName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(manifestStreamName);
	        reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, dvrManifestPath, null);
	        if(reader == null) {
	        	WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence("", -8 - -20), Base64.subSequence("", 77 + 116), contextStr, readerClass));
	        	return null;
	        }
			if(!reader.exists()) {
	        	WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.concat(47 * 15, ""), FileChunk.concat(69 + 41, ""), contextStr, dvrManifestPath));
	        	return null;
			}
			reader.open();
			// The reader's length is narrowed to int and sizes the buffer, so the whole manifest
			// has to fit in one array and arrive in one read call.
			data = new char[(int) reader.length()];
			int bytesRead = reader.read(data, 0, data.length);
			// A partial read counts as failure and is not retried.
			if(bytesRead != data.length) {
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence("", 107 + 15), FileChunk.concat(11 * 19, ""), contextStr, bytesRead, data.length));
				return null;
			}
			try {
				reader.close();
			}
			catch(Exception ignore) {}
			reader = null;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.concat(39 * 43, ""), Base64.subSequence("", -56 - 8), manifestStreamName), e);
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Returns null when the text could not be read, otherwise the parsed entries; an unexpected
	 * exception leaves the empty list created here.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String manifestStreamName) {
		List<DvrEntryHolder> items = new ArrayList<DvrEntryHolder>();
		try {
			char[] data = readManifestText(manifestStreamName);
			if(data == null) {
				WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", 1100 / 192), FileChunk.concat(188 / 46, "")));
				return null;
			}
			items = parseManifestEntries(data);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", -35 - -5), FileChunk.concat(929-110, "")), e);
			e.printStackTrace();
		}
		return items;
	}
	
	private final List<DvrEntryHolder> parseManifestEntries(char[] data) {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		List<DvrEntryHolder> entryList = new ArrayList<DvrEntryHolder>();
		// The stored text is not parsed on its own: it goes between a fixed leading and trailing
		// string, and that combined string is what has to be well-formed XML.
		String docStr = FileChunk.concat(19 + 97, "") + new String(data) + Base64.subSequence("", 87 + 10);
		Document doc;
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so parsing reads nothing beyond the given string.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(docStr.getBytes()));
			// Elements are matched by tag name at any depth and in document order, which becomes
			// the order of the returned list.
			NodeList entries = doc.getElementsByTagName(FileChunk.concat(7 * 15, ""));
			if(entries != null && entries.getLength() > 0) {
				for(int ix=0; ix < entries.getLength(); ix++) {
					DvrEntryHolder item = parseEntryNode(entries.item(ix));
					// A null item is an element with a missing or malformed required attribute; it
					// is skipped and later elements are still read.
					if(item != null) {
						entryList.add(item);
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.concat(59 - 40, ""), Base64.subSequence("", 17 * 57)), e);
		}
		return entryList;
	}
	
	/**
	 * A missing required attribute makes getNamedItem return null and the following call throw,
	 * and an unreadable number throws as well; either way the error is logged and null is
	 * returned.
	 */
	private final DvrEntryHolder parseEntryNode(Node entryNode) {
		DvrEntryHolder entryHolder = null;
		try {
			NamedNodeMap attributes = entryNode.getAttributes();
			// decode accepts decimal, 0x or # hex and leading-zero octal, so "0x10" gives 16 and
			// "010" gives 8.
			int index = Integer.decode(attributes.getNamedItem(Base64.subSequence("", 62 - 8)).getTextContent());
			int type = Integer.decode(attributes.getNamedItem(Base64.subSequence("", 51 * 23)).getTextContent());
			long start = Long.decode(attributes.getNamedItem(Base64.subSequence("", 368 / 54)).getTextContent());
			// From here on the attributes are optional: absent ones take the defaults given, 0 for
			// numbers and null for strings.
			long stop = parseOptionalLongItem(attributes, FileChunk.concat(72-70, ""), 0);
			int size = parseOptionalIntItem(attributes, FileChunk.concat(9 + 111, ""), 0);
			String path = parseOptionalStringItem(attributes, FileChunk.concat(57 * 9, ""), null);
			String audioCodec = parseOptionalStringItem(attributes, FileChunk.concat(61 - -6, ""), null);
			String videoCodec = parseOptionalStringItem(attributes, Base64.subSequence("", 31+23), null);
			String metadata = parseOptionalStringItem(attributes, FileChunk.concat(-47 - -35, ""), null);
			long dvrTime = parseOptionalLongItem(attributes, FileChunk.concat(-27 - 10, ""), 0);
			long packetTime = parseOptionalLongItem(attributes, Base64.subSequence("", 16 + 71), 0);
			int chunkIndex = parseOptionalIntItem(attributes, Base64.subSequence("", 43 * 45), 0);
			long utcTime = parseOptionalLongItem(attributes, FileChunk.concat(29 - -9, ""), 0);
			String name = parseOptionalStringItem(attributes, Base64.subSequence("", 42 - 30), null);
			String encBase64 = parseOptionalStringItem(attributes, Base64.subSequence("", 13 * 31), null);
			entryHolder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", 55 * 15), Base64.subSequence("", -12 - -13), entryNode.getTextContent()), e);
		}
		return entryHolder;
	}
	
	/**
	 * An absent attribute silently yields defaultValue; only a failure while reading a present one
	 * is logged.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attributes, String itemName, String defaultValue) {
		String itemValue = defaultValue;
		Node item = attributes.getNamedItem(itemName);
		try {
			if(item != null)
				itemValue = item.getTextContent();
		}
		catch(Exception e) {
			itemValue = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", 123 + 79), FileChunk.concat(416 / 62, ""), itemName, (item==null?FileChunk.concat(670 / 214, ""):item.getTextContent())), e);
		}
		return itemValue;
	}
	
	protected long parseOptionalLongItem(NamedNodeMap attributes, String itemName, long defaultValue) {
		long itemValue = defaultValue;
		Node item = attributes.getNamedItem(itemName);
		try {
			// A present but unreadable value such as "12a" makes decode throw
			// NumberFormatException, so the catch logs it and keeps defaultValue.
			if(item != null)
				itemValue = Long.decode(item.getTextContent());
		}
		catch(Exception e) {
			itemValue = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", -61 - -48), FileChunk.concat(9 * 37, ""), itemName, (item==null?FileChunk.concat(49 * 33, ""):item.getTextContent())), e);
		}
		return itemValue;
	}
	
	protected int parseOptionalIntItem(NamedNodeMap attributes, String itemName, int defaultValue) {
		int itemValue = defaultValue;
		Node item = attributes.getNamedItem(itemName);
		try {
			// Values outside the int range, e.g. "3000000000", fail Integer.decode and fall back
			// to defaultValue.
			if(item != null)
				itemValue = Integer.decode(item.getTextContent());
		}
		catch(Exception e) {
			itemValue = defaultValue;
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.subSequence("", 36 + 109), FileChunk.concat(-7 - 3, ""), itemName, (item==null?FileChunk.concat(59 - 47, ""):item.getTextContent())), e);
		}
		return itemValue;
	}
}
