/*
 * Reads a server's XML configuration file and applies it to an IServer. loadConfigFile parses the
 * file with external entities disabled and reads pool sizes, ports, lists and properties through
 * XPath. It passes nested elements to loadJMXRemoteConfiguration, loadServerListener and
 * loadVHostListener. The listener loaders take a class name from an element's text, instantiate it
 * and register it: server listeners go to the given server, vhost listeners to the static
 * VHostSingleton. Each method catches and logs its own exceptions, so a bad listener does not stop
 * the others, while an exception in loadConfigFile's body skips every later step but keeps the
 * settings already applied.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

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

public class ServerUtils {
	/**
	 * Registers one server listener described by jElem. The text of a child element found by tag
	 * name is used as a fully qualified class name, and that class needs a public no-argument
	 * constructor and must implement IServerNotify.
	 */
	public static void loadServerListener(IServer server, Element jElem)
	{
		try {
			Node jListenerNode = XMLUtils.getNodeByTagName(jElem, Base64.subSequence("", 58-20));

			if (jListenerNode != null) {

				// Trimming removes whitespace around the name in the XML text, which Class.forName
				// would otherwise reject.
				String classStr = XMLUtils.getNodeValue(jListenerNode).trim();

				try {
					Class<?> listenerClass = (Class<?>)Class.forName(classStr);
					if (listenerClass == null)
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.concat(-11-56, "")+classStr+FileChunk.concat(55-40, ""));
					}
					else
					{
						// A class that does not implement IServerNotify throws ClassCastException
						// here; the catch below logs it with the class name and nothing is
						// registered.
						IServerNotify listener = (IServerNotify)listenerClass.newInstance();
						if (listener == null)
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.subSequence("", 19*31) + classStr + FileChunk.concat(1285/215, ""));
						else
							server.addServerListener(listener);
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.concat(-54-(-22), "")+classStr+FileChunk.concat(51*55, "")+e.toString());
				}

			}
			else
			{
				// A missing child element is only logged, and the server gets no listener from
				// this element.
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", 27*57));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.concat(722/125, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Follows the same steps as loadServerListener, but the instance must implement IVHostNotify
	 * and is added through the static VHostSingleton.addVHostListener instead of to a particular
	 * server.
	 */
	public static void loadVHostListener(Element jElem)
	{
		try {
			Node jListenerNode = XMLUtils.getNodeByTagName(jElem, Base64.subSequence("", 23*21));

			if (jListenerNode != null) {

				String classStr = XMLUtils.getNodeValue(jListenerNode).trim();
				
				try {
					Class<?> listenerClass = (Class<?>)Class.forName(classStr);
					if (listenerClass == null)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 80+64)+classStr+FileChunk.concat(690/188, ""));
					}
					else
					{
						IVHostNotify listener = (IVHostNotify)listenerClass.newInstance();
						if (listener == null)
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 49*15)+classStr+FileChunk.concat(36+66, ""));
						else
							VHostSingleton.addVHostListener(listener);
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", 125-107)+classStr+Base64.subSequence("", 15*57)+e.toString());
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 531/151));
			} 
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.concat(100+11, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies JMX remote settings from child elements of elem into jmxRemoteConfig. All children
	 * are looked up first, and each setter runs only when its element exists, so absent elements
	 * leave the config's current values untouched.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element elem)
	{
		try
		{
			Node jmxRemoteEnabledNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 17*21));
			Node jmxIpNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 47*27));
			Node jmxRmiConnectionPortNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", -32-(-22)));
			Node jmxRmiRegistryPortNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", -54-(-1)));
			Node jmxRmiHostNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 906/165));
			Node authNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 52-(-47)));
			Node passwordFileNode = XMLUtils.getNodeByTagName(elem, FileChunk.concat(90+17, ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(elem, FileChunk.concat(179/40, ""));
			Node sslNode = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 58+91));
			
			if (jmxRemoteEnabledNode != null)
			{
				// Flags are matched by lowercasing the text and testing for a substring, so any
				// value containing it in any case turns the flag on, and any other text turns it
				// off.
				String jmxRemoteEnabledStr = XMLUtils.getNodeValue(jmxRemoteEnabledNode).toLowerCase();
				boolean jmxRemoteEnabled = jmxRemoteEnabledStr.contains(Base64.subSequence("", -41-2));
	        	jmxRemoteConfig.setEnabled(jmxRemoteEnabled);
			}
			
			if (sslNode != null) {
				String sslStr = XMLUtils.getNodeValue(sslNode).toLowerCase();
				boolean useSSL = sslStr.contains(Base64.subSequence("", 1638/249));
				jmxRemoteConfig.setSSL(useSSL);
			}
			
			if (authNode != null) {
				String authStr = XMLUtils.getNodeValue(authNode).toLowerCase();
				boolean useAuth = authStr.contains(FileChunk.concat(1314/236, ""));
				jmxRemoteConfig.setAuthenticate(useAuth);
			}
			
			if (jmxRmiConnectionPortNode != null)
			{
				String jmxRmiConnectionPortStr = XMLUtils.getNodeValue(jmxRmiConnectionPortNode);
				// Starts from the current port, so an unparsable value such as "80a8" is logged
				// and the old port is written back instead of aborting. The text is not trimmed,
				// so surrounding spaces also make Integer.parseInt fail.
				int jmxRmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
				try {
					jmxRmiConnectionPort = Integer.parseInt(jmxRmiConnectionPortStr);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", -59-6)+jmxRmiConnectionPortStr);
				}
	        	jmxRemoteConfig.setRmiConnectionPort(jmxRmiConnectionPort);
			}
			
			if (jmxRmiRegistryPortNode != null)
			{
				String jmxRmiRegistryPortStr = XMLUtils.getNodeValue(jmxRmiRegistryPortNode);
				int jmxRmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try {
					jmxRmiRegistryPort = Integer.parseInt(jmxRmiRegistryPortStr);
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.concat(1358/241, "")+jmxRmiRegistryPortStr);
				}
				jmxRemoteConfig.setRmiRegistryPort(jmxRmiRegistryPort);
			}
			
			if (passwordFileNode != null) {
				String passwordFile = XMLUtils.getNodeValue(passwordFileNode);
				// File paths go through SystemUtils.expandEnvironmentVariables before they are
				// stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(passwordFile));
			}
			
			if (accessFileNode != null) {
				String accessFile = XMLUtils.getNodeValue(accessFileNode);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(accessFile));
			}
			
			if (jmxIpNode != null) {
				String jmxIp = XMLUtils.getNodeValue(jmxIpNode);
				// The IP is stored even when the node value is null. The RMI host name below is
				// set only when it is non-null and non-empty after expansion.
				if (jmxIp != null)
					jmxIp = SystemUtils.expandEnvironmentVariables(jmxIp);
	        	jmxRemoteConfig.setIpAddress(jmxIp);
			}
			
			if (jmxRmiHostNode != null)
			{
				String rmiHostName = XMLUtils.getNodeValue(jmxRmiHostNode);
				if (rmiHostName != null) {
					rmiHostName = SystemUtils.expandEnvironmentVariables(rmiHostName);
					if (rmiHostName.length() > 0) {
				        jmxRemoteConfig.setRmiServerHostName(rmiHostName);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// An exception from a lookup or setter ends the method; setters already called keep
			// their values.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.concat(780/195, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses filename and applies its settings to server. Most properties are read with the
	 * server's current value as the default, so missing properties leave those values in place.
	 */
	public static void loadConfigFile(IServer server, String filename)	
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 4-(-10))+filename);
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the configuration
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(filename);
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			if (doc != null) {
				Element root = doc.getDocumentElement();

				// When the combined pool property exists, it overrides the two separate ones and
				// is split with integer division. For example, 10 gives 5 and 5, while 7 gives 3
				// and 3, losing one thread. A missing value falls back to 0.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence("", -12-46), root))
				{
					// defines both threads and handler on one property
					int threadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(-20-13, ""), root, 0);
					server.setCoreHandlerPoolSize(threadPoolSize/2);
					server.setCoreTransportPoolSize(threadPoolSize/2);
				}
				else
				{
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(745/129, ""), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(43*9, ""), root, server.getCoreHandlerPoolSize()));
				}
				
				// The command interface host and port are always replaced by whatever
				// VHostUtils.loadHostPort returns for root, with no current value passed as a
				// default.
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.concat(824/241, "")));

				XPathExpression expr = xpath.compile(Base64.subSequence("", 57*63));
				Node jmxRemoteNode = (Node)expr.evaluate(root, XPathConstants.NODE);
				// The cast to Server expects that concrete class; any other IServer implementation
				// throws ClassCastException, which the outer catch logs, and every later step is
				// skipped.
				if (jmxRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);

				String userAgentsStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(15*37, ""), root, null);
				if (userAgentsStr != null) {
					// The user agent list is replaced as a whole. String.split treats its argument
					// as a regular expression.
					server.setUserAgents(userAgentsStr.split(FileChunk.concat(2-(-61), "")));
				}
				
				String commandInterfaceOjectsStr = XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 1042/159), root, null);
				if (commandInterfaceOjectsStr != null) {
					String[] commandInterfaceOjectsArr = commandInterfaceOjectsStr.split(FileChunk.concat(946/169, ""));
					// The server's own list is cleared and refilled in place, so only names from
					// this file remain. Each piece is trimmed and lowercased, and blanks are
					// skipped: " Foo " becomes "foo", and an empty piece between two delimiters is
					// dropped.
					List<String> iFaceList = server.getAdminInterfaceObjectList();
					iFaceList.clear();
					for(int i=0; i<commandInterfaceOjectsArr.length; i++) {
						String ifaceName = commandInterfaceOjectsArr[i].trim().toLowerCase();
						if (ifaceName.length() > 0)
						    iFaceList.add(ifaceName);
					}
				}
				
				// Properties from the matching element are loaded straight into the server's
				// property container.
				XMLUtils.loadConfigProperies(root, Base64.subSequence("", 102+61), server.getProperties());

				expr = xpath.compile(Base64.subSequence("", 917/135));
				NodeList listenerList = (NodeList)expr.evaluate(root, XPathConstants.NODESET);
				if (listenerList != null) {
					// loadServerListener catches its own exceptions, so one bad listener class
					// does not stop the loop.
					for(int i = 0; i < listenerList.getLength(); i++) {
						Element listenerNode = (Element)listenerList.item(i);
						ServerUtils.loadServerListener(server, listenerNode);
					}
				}
				
				expr = xpath.compile(Base64.subSequence("", 23*15));
				NodeList vHostListenerList = (NodeList)expr.evaluate(root, XPathConstants.NODESET);
				if (vHostListenerList != null) {
					for(int i = 0; i < vHostListenerList.getLength(); i++) {
						Element listenerNode = (Element)vHostListenerList.item(i);
						ServerUtils.loadVHostListener(listenerNode);
					}
				}
			    
				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP settings default to the port manager's current values when the
				// properties are absent.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 695/115), root, udpPortManager.getDatagramStartingPort()));			
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.concat(74-33, ""), root, udpPortManager.isDatagramPortSharing()));
			}
		} catch (Exception e) {
			// Failures in parsing, such as a missing file or malformed XML, also land here, before
			// any setting has been applied.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", 66-10)+filename+FileChunk.concat(-4-(-40), "")+e.toString());
			e.printStackTrace();
		}	
	}

	
}
