package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads a VHost's configuration files (VHost.xml, StartupStreams.xml, MP3Tags.xml) and host ports.
 */
public class VHostUtils
{
	/**
	 * Parses a configuration document with external entity resolution turned off.
	 */
	private static Document parse(String url) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities while parsing the configuration
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder().parse(url);
	}

	private static XPath newXPath()
	{
		return XMLUtils.newXPathFactory().newXPath();
	}

	/**
	 * Clear the logging context of the current worker thread.
	 */
	public static void clearLoggingContext()
	{
		// A VHostWorkerThread keeps its own context. Any other thread has its logger MDC reset.
		Thread thread = Thread.currentThread();
		if (thread instanceof VHostWorkerThread)
			((VHostWorkerThread)thread).clearContext();
		else
			WMSLoggerFactory.resetMDC();
	}

	/**
	 * Load VHost.xml: thread pools, timeouts, idle workers, host ports and properties.
	 */
	public static void loadConfigFile(VHost vhost, String url)
	{
		WMSLoggerFactory.getLogger(VHostUtils.class).debug("VHostUtils.loadConfigFile: " + url);
		// Any failure is logged and ends the load. Settings applied before the failure stay in
		// place.
		try
		{
			Element root = parse(url).getDocumentElement();
			XPath xpath = newXPath();
			// Each value falls back to the vhost's current one when its element is absent, so a
			// partial file changes only what it lists.
			vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/HandlerThreadPool/PoolSize", root, vhost.getCoreHandlerPoolSize()));
			vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/TransportThreadPool/PoolSize", root, vhost.getCoreTransportPoolSize()));
			vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/WorkerCount", root, vhost.getIdleWorkerCount()));
			vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/CheckFrequency", root, vhost.getIdleCheckFrequency()));
			vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/IdleWorkers/MinimumWaitTime", root, vhost.getIdleMinimumWaitTime()));
			vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Client/ClientTimeout", root, vhost.getClientTimeout()));
			vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/ApplicationTimeout", root, vhost.getApplicationTimeout()));
			vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/Application/PingTimeout", root, vhost.getPingTimeout()));
			vhost.setConnectionLimit(XMLUtils.getXMLPropertyInt(xpath, "/Root/VHost/ConnectionLimit", root, vhost.getConnectionLimit()));

			NodeList hostPorts = (NodeList)xpath.evaluate("/Root/VHost/HostPortList/HostPort", root, XPathConstants.NODESET);
			for(int i=0;i<hostPorts.getLength();i++)
			{
				// A host port without a Port element comes back null and is skipped. A Port that
				// is not a number throws, and that stops the rest of this file from loading.
				HostPort hostPort = loadHostPort((Element)hostPorts.item(i), vhost);
				if (hostPort != null)
					vhost.getHostPortsList().addHostPort(hostPort);
			}

			// Properties are loaded last, so a failure in any earlier step skips them.
			XMLUtils.loadConfigProperies(root, "/Root/VHost/Properties/Property", vhost.getProperties());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadConfigFile[" + url + "]: " + e.toString());
		}
	}

	/**
	 * Load the host port found by the expression below the given element; null if there is none.
	 */
	public static HostPort loadHostPort(Element parent, IVHost vhost, String expression)
	{
		try
		{
			// Only a match that is an element is loaded. An attribute or text match gives null.
			Node node = (Node)newXPath().evaluate(expression, parent, XPathConstants.NODE);
			if (node instanceof Element)
				return loadHostPort((Element)node, vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadHostPort[" + expression + "]: " + e.toString());
		}
		return null;
	}

	private static HostPort loadHostPort(Element hostPortElement, IVHost vhost)
	{
		String portStr = XMLUtils.getNodeValueByTagName(hostPortElement, "Port");
		if (portStr == null)
			return null;
		HostPort hostPort = new HostPort();
		// Environment variables are expanded before parsing, so the port can come from the
		// environment. ProcessorCount is parsed without expansion.
		hostPort.setPort(Integer.parseInt(SystemUtils.expandEnvironmentVariables(portStr.trim())));
		String ipAddress = XMLUtils.getNodeValueByTagName(hostPortElement, "IpAddress");
		if (ipAddress != null)
		{
			ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress.trim());
			// "*" means all addresses and is stored as an empty string.
			hostPort.setIpAddress(ipAddress.equals("*") ? "" : ipAddress);
		}
		String processorCount = XMLUtils.getNodeValueByTagName(hostPortElement, "ProcessorCount");
		if (processorCount != null)
			hostPort.setProcessorCount(Integer.parseInt(processorCount.trim()));

		Node socketNode = XMLUtils.getNodeByTagName(hostPortElement, "SocketConfiguration");
		if (socketNode != null)
			loadHostPortConfig((Element)socketNode, vhost, hostPort.getConfiguation());

		Node sslNode = XMLUtils.getNodeByTagName(hostPortElement, "SSLConfig");
		if (sslNode != null)
		{
			Element sslElement = (Element)sslNode;
			HostPortSSLConfig sslConfig = new HostPortSSLConfig();
			// Only the key store path has environment variables expanded. The other SSL values are
			// stored as read.
			sslConfig.setKeyStorePath(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValueByTagName(sslElement, "KeyStorePath")));
			sslConfig.setKeyStorePass(XMLUtils.getNodeValueByTagName(sslElement, "KeyStorePassword"));
			sslConfig.setKeyStoreType(XMLUtils.getNodeValueByTagName(sslElement, "KeyStoreType"));
			sslConfig.setSSLProtocol(XMLUtils.getNodeValueByTagName(sslElement, "SSLProtocol"));
			sslConfig.setAlgorithm(XMLUtils.getNodeValueByTagName(sslElement, "Algorithm"));
			hostPort.setSSLConfig(sslConfig);
		}

		loadHTTPProviders(hostPortElement, hostPort);
		String adapterIDs = XMLUtils.getNodeValueByTagName(hostPortElement, "HTTPStreamerAdapterIDs");
		if (adapterIDs != null)
		{
			// The list is comma-separated and blank entries are dropped, so "a, ,b" gives two IDs.
			for(String adapterID : adapterIDs.split(","))
			{
				if (adapterID.trim().length() > 0)
					hostPort.addHTTPStreamerAdapterID(adapterID.trim());
			}
		}
		return hostPort;
	}

	/**
	 * Create the host port's HTTP providers (HTTPProviders/HTTPProvider: BaseClass, RequestFilters,
	 * AuthenticationMethod, Properties) in their order; the server binds them with the host port.
	 */
	private static void loadHTTPProviders(Element hostPortElement, HostPort hostPort)
	{
		try
		{
			NodeList providers = (NodeList)newXPath().evaluate("HTTPProviders/HTTPProvider", hostPortElement, XPathConstants.NODESET);
			for(int i=0;i<providers.getLength();i++)
			{
				Element providerElement = (Element)providers.item(i);
				String className = XMLUtils.getNodeValueByTagName(providerElement, "BaseClass");
				// A provider with no BaseClass is skipped without a log entry.
				if (className == null)
					continue;
				try
				{
					// A class that fails to load, instantiate or cast is logged, and only this
					// provider is skipped.
					IHTTPProvider provider = (IHTTPProvider)Class.forName(className.trim()).newInstance();
					WMSProperties properties = new WMSProperties();
					XMLUtils.loadConfigProperies(providerElement, "Properties/Property", properties);
					provider.setProperties(properties);
					// Filters and authentication apply only to an IHTTPProvider2, and init() runs
					// after both have been set.
					if (provider instanceof IHTTPProvider2)
					{
						IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
						String requestFilters = XMLUtils.getNodeValueByTagName(providerElement, "RequestFilters");
						if (requestFilters != null)
							provider2.setRequestFilters(requestFilters.trim());
						String authenticationMethod = XMLUtils.getNodeValueByTagName(providerElement, "AuthenticationMethod");
						if (authenticationMethod != null)
							provider2.setAuthenticationMethod(authenticationMethod.trim());
						provider2.init();
					}
					// Providers are added in document order.
					hostPort.addHttpProvider(provider);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadHTTPProviders[" + className + "]: " + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadHTTPProviders: " + e.toString());
		}
	}

	/**
	 * Load socket settings from the child elements of a SocketConfiguration element.
	 */
	public static void loadHostPortConfig(Element element, IVHost vhost, HostPortConfig config)
	{
		XPath xpath = newXPath();
		// The paths are relative to the SocketConfiguration element. A missing element keeps the
		// config's current value.
		config.setReuseAddress(XMLUtils.getXMLPropertyBool(xpath, "ReuseAddress", element, config.isReuseAddress()));
		config.setTcpNoDelay(XMLUtils.getXMLPropertyBool(xpath, "TcpNoDelay", element, config.isTcpNoDelay()));
		config.setKeepAlive(XMLUtils.getXMLPropertyBool(xpath, "KeepAlive", element, config.isKeepAlive()));
		config.setReceiveBufferSize(XMLUtils.getXMLPropertyInt(xpath, "ReceiveBufferSize", element, config.getReceiveBufferSize()));
		config.setSendBufferSize(XMLUtils.getXMLPropertyInt(xpath, "SendBufferSize", element, config.getSendBufferSize()));
		config.setSoLinger(XMLUtils.getXMLPropertyInt(xpath, "SoLingerTime", element, config.getSoLinger()));
		config.setTrafficClass(XMLUtils.getXMLPropertyInt(xpath, "TrafficClass", element, config.getTrafficClass()));
		config.setAcceptorBackLog(XMLUtils.getXMLPropertyInt(xpath, "AcceptorBackLog", element, config.getAcceptorBackLog()));
		config.setConnectionTimeout(XMLUtils.getXMLPropertyInt(xpath, "ConnectionTimeout", element, config.getConnectionTimeout()));
	}

	/**
	 * Load StartupStreams.xml: the streams the VHost starts with its applications.
	 */
	public static void loadStartupStreams(VHost vhost, String url)
	{
		try
		{
			NodeList streams = (NodeList)newXPath().evaluate("/Root/StartupStreams/StartupStream", parse(url).getDocumentElement(), XPathConstants.NODESET);
			for(int i=0;i<streams.getLength();i++)
			{
				Element streamElement = (Element)streams.item(i);
				StartupStream startupStream = new StartupStream();
				startupStream.setApplicationName(XMLUtils.getNodeValueByTagName(streamElement, "Application"));
				startupStream.setMediaCasterType(XMLUtils.getNodeValueByTagName(streamElement, "MediaCasterType"));
				startupStream.setStreamName(XMLUtils.getNodeValueByTagName(streamElement, "StreamName"));
				// A stream missing its application or stream name is skipped. The media caster
				// type may be null.
				if (startupStream.getApplicationName() != null && startupStream.getStreamName() != null)
					vhost.addStartupStream(startupStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadStartupStreams[" + url + "]: " + e.toString());
		}
	}

	/**
	 * Load MP3Tags.xml: for each ID3 tag id, the values of the Tag element's children by element name.
	 */
	public static void loadMP3TagMap(Map mp3TagMap, String url)
	{
		try
		{
			NodeList tags = (NodeList)newXPath().evaluate("/Root/MP3Tags/Tag", parse(url).getDocumentElement(), XPathConstants.NODESET);
			for(int i=0;i<tags.getLength();i++)
			{
				Map<String, String> values = new HashMap<String, String>();
				// Element names are lowercased, so Id and ID both become "id" and the later one
				// wins. Text is trimmed.
				for(Node child = tags.item(i).getFirstChild(); child != null; child = child.getNextSibling())
				{
					if (child.getNodeType() == Node.ELEMENT_NODE)
						values.put(child.getNodeName().toLowerCase(), child.getTextContent().trim());
				}
				// A tag without an id is skipped. A repeated id replaces the earlier tag.
				if (values.get("id") != null)
					mp3TagMap.put(values.get("id"), values);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error("VHostUtils.loadMP3TagMap[" + url + "]: " + e.toString());
		}
	}

	/**
	 * The application folder names that a configuration URL lists, one a line.
	 */
	public static List getApplicationFolders(String url)
	{
		List<String> names = new ArrayList<String>();
		// readURL returns null on failure, which gives an empty list.
		String text = readURL(url);
		if (text != null)
		{
			// Trimming also removes the carriage return from lines that end in CRLF.
			for(String line : text.split("\n"))
			{
				if (line.trim().length() > 0)
					names.add(line.trim());
			}
		}
		return names;
	}

	/**
	 * True if the configuration URL answers for the application.
	 */
	public static boolean doesApplicationExist(String url)
	{
		// An empty answer still counts as existing. Only a failure to open or read gives false.
		return readURL(url) != null;
	}

	private static String readURL(String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				// Reads to the end of the stream and decodes it as UTF-8.
				return new String(in.readAllBytes(), "UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			// Logged at debug only. Callers see just the null.
			WMSLoggerFactory.getLogger(VHostUtils.class).debug("VHostUtils.readURL[" + url + "]: " + e.toString());
		}
		return null;
	}
}
