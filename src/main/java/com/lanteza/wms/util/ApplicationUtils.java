/*
 * Loads an application instance's settings from an XML configuration file, and separately reads a
 * license key from the console and stores it. loadConfigFile parses the file with external
 * entities and external DTD loading turned off. It then copies property groups, modules, access
 * rules and many single settings onto the IApplicationInstance passed in. loadModules and
 * loadAccessRules are private helpers, called only from loadConfigFile. promptLicenseKey loops on
 * standard input until Server.decodeSS accepts a line, then writes that line to a file under the
 * server home.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Only static methods and no fields, so all state lives in the IApplicationInstance passed in, the
 * static MediaStreamBase.sinfo map and the files read or written here.
 */
public class ApplicationUtils
{
	/**
	 * True only when the lookup in MediaStreamBase.sinfo returns non-null; a missing entry and an
	 * entry mapped to null both give false.
	 */
	public static boolean isGood()
	{
		return MediaStreamBase.sinfo.get("") != null;
	}
	
	/**
	 * currInvalidKey is echoed as the rejected key before the first prompt when it is non-empty. A
	 * null argument throws inside the first try; that exception is logged, nothing is written, and
	 * the method returns.
	 */
	public static void promptLicenseKey(String currInvalidKey)
	{
		// Holds the last line read. It starts empty so that, if the prompt loop fails before any
		// input, the write step at the end is skipped.
		String ujstr = "";
		
		// A null server home, or one that does not exist on disk, logs an error and ends the
		// process with System.exit(0), so the key file path below always starts from an existing
		// directory.
		String serverHome = Bootstrap.getServerHome(2);
		if(serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 37 * 7)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+FileChunk.concat(17 * 49, ""));
			
			System.exit(0);
		}
		else
		{
			File homeDirCheck = new File(serverHome);
			if(!homeDirCheck.exists())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.concat(117 + 83, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+FileChunk.concat(927 / 168, ""));
				
				System.exit(0);
			}
		}
		// The key file path joins the server home, a subdirectory and a file name with the
		// platform separator; the file itself need not exist yet.
		String licenseFilePath = serverHome + File.separatorChar + FileChunk.concat(13 * 35, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		
		File f = new File(licenseFilePath);
		// This try covers the headless check, the write-permission check and the prompt loop. Any
		// exception is logged, and control then falls through to the write step with whatever
		// ujstr holds at that moment.
		try
		{
		
		// Headless mode is on only when the system property is set and equals the expected value;
		// an unset property leaves it off, so the console prompt runs.
		boolean headlessMode =  false;
		
		String value = System.getProperty(FileChunk.concat(838 / 186, ""));
		if (value != null && value.equals(FileChunk.concat(237 / 44, "")))
		{
			headlessMode = true;
		}
		
		// No console to ask for a key
		if (headlessMode == true)
		{
			System.out.println(FileChunk.concat(21 * 59, ""));
			
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(107 - 52, ""));
			
			System.exit(0);
		}
		
		// An existing key file that cannot be written ends the process before any prompt, because
		// the save step would otherwise fail only after the user had typed a key. A missing file
		// passes this check and is created by the PrintWriter later.
		if (f.exists())
		{
	        if (!f.canWrite())
	        {
	           System.out.println(FileChunk.concat(895 / 138, ""));
	           System.out.println(Base64.subSequence("", 1248 / 209)+f.getPath());
	           System.out.println(Base64.subSequence("", 13 * 11));
	           WMSLoggerFactory.getLogger(null).error(FileChunk.concat(49 * 11, ""));
	   			System.exit(0);
	   			
	        }
		}
		
		// Ask until a valid key is entered
		do
		{
			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);
			// On the first pass this echoes the key passed in, if it is non-empty; on later passes
			// it echoes the line just rejected.
			if(currInvalidKey.length() > 0)
				System.out.println(FileChunk.concat(60 + 38, "")+currInvalidKey);

			System.out.println(FileChunk.concat(-58 - -2, ""));
			System.out.println(FileChunk.concat(33 * 63, ""));
			
			// At end of input readLine returns null and ujstr takes that null. The length check
			// then throws, and the write step below throws as well, so its catch runs the delayed
			// exit.
			String readText = br.readLine();
			
			ujstr = readText;
			
			// Lines shorter than 35 characters are rejected without calling Server.decodeSS. A
			// line of 35 or more characters ends the loop only when decodeSS returns true; every
			// other input leads to another prompt.
			if(readText.length() >= 35)
			{
				if (Server.decodeSS(readText))
				{
					break;
				}
			}
			// The rejected line becomes the text echoed on the next pass.
			currInvalidKey = readText;
		}
		while(true);
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 54 - 3)+e.toString());
		}
			
		
		try
		{
			// Only a non-empty line is written. PrintWriter(File) creates or truncates the file,
			// so the accepted key replaces any earlier contents.
			if(ujstr.length() > 0)
			{
				PrintWriter pw = new PrintWriter(f);
				pw.println(ujstr);
				pw.close();
			}
		}
		catch (Exception e)
		{
			// If the write fails, the file path is printed, the thread waits 10000 ms, an error is
			// logged and the process ends. An interrupted sleep only shortens the wait.
			System.out.println(FileChunk.concat(45 + 21, ""));
			
			System.out.println(FileChunk.concat(89 + 69, "") + f.getPath());

			System.out.println(FileChunk.concat(83 + 1, ""));
			try
			{
				Thread.sleep(10000);
			}
			catch (Exception _e)
			{
			}
		
			WMSLoggerFactory.getLogger(null).error(FileChunk.concat(1116 / 164, ""));
		
			System.exit(0);
		}
		
	}
	
	/**
	 * Evaluates a fixed XPath expression against the application element as a node set and
	 * registers each match in appInstance's module list. A match missing either the name child or
	 * the class child is skipped. The description and component-type children are optional.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element application)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			String xpathMatch = FileChunk.concat(67 + 35, "");
			
			NodeList moduleNodes = (NodeList)xpath.compile(xpathMatch).evaluate(application, XPathConstants.NODESET);
			// A null node list logs the expression as an error; an empty list simply adds no
			// modules.
			if(moduleNodes != null)
			{
				for(int x=0;x<moduleNodes.getLength();x++)
				{
					// The cast expects element matches. A non-element node would throw
					// ClassCastException, and the outer catch would then end the loop, so modules
					// after it would not load.
					Element module = (Element)moduleNodes.item(x);
					
					Node nameNode = XMLUtils.getNodeByTagName(module,Base64.subSequence("", 19 * 13));
					Node classNode = XMLUtils.getNodeByTagName(module,FileChunk.concat(-57 - 45, ""));
					Node descNode = XMLUtils.getNodeByTagName(module,FileChunk.concat(3 * 3, ""));
					Node compNode = XMLUtils.getNodeByTagName(module,FileChunk.concat(-52 - 3, ""));
					
					// The list is read on each pass, so names added by earlier elements count when
					// checking for duplicates.
					ModuleList moduleList = appInstance.getModuleList();
					if(nameNode != null && classNode != null)
					{
						String moduleName = XMLUtils.getNodeValue(nameNode);
						String moduleClassName = XMLUtils.getNodeValue(classNode);
						String moduleDesc = null;
						if(descNode != null)
							moduleDesc = XMLUtils.getNodeValue(descNode);

						String componentType = null;
						if(compNode != null)
							componentType = XMLUtils.getNodeValue(compNode);
						
						// Make the module name unique by appending a counter
						if(moduleList.exists(moduleName))
						{
							// Example: if the list already holds the base name and the base name
							// followed by 1, the loop tries 1, then 2, and registers the module
							// under the base name followed by 2. The loop ends because the list
							// holds finitely many names.
							int x2 = 1;
							String moduleNameX = null;
							do
							{
								moduleNameX = moduleName + ""+x2+"";
								if(!moduleList.exists(moduleNameX))
								{
									moduleName = moduleNameX;
									break;
								}
								x2++;
							}
							while(true);
						}
						
						// With no component type, the object returned by addModuleToApp becomes
						// the item's instance. With a component type, the result of
						// addComponentModuleToApp is not kept, so the instance stays null.
						Object instance = null;
						if(componentType == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClassName);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentType, moduleName, moduleClassName);
						
						ModuleItem modItem = new ModuleItem(moduleName, moduleClassName);
						
						if(moduleDesc != null)
							modItem.setDescription(moduleDesc);
						
						if(componentType != null)
							modItem.setComponent(componentType);
					
						modItem.setInstance(instance);
						// The key is the possibly suffixed name, so each entry in the list has its
						// own key.
						moduleList.put(moduleName, modItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.concat(278 / 57, "")+xpathMatch+FileChunk.concat(12 + 26, ""));
			}
		}
		catch(Exception ex)
		{
			// Any exception stops loading the remaining modules; loadConfigFile carries on with
			// access rules and the other settings.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.subSequence("", 47 * 21)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * appPropName is an XPath expression evaluated to a single node under application. When that
	 * node is missing nothing changes. Otherwise each of the six child values that is present
	 * overrides the instance's setting, and absent children leave the setting as it was.
	 */
	private static void loadAccessRules(IApplicationInstance appInstance, Element application, String appPropName)
	{
		
		try
		{
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			Node accessRules = (Node) xpath.compile(appPropName).evaluate(application, XPathConstants.NODE);
			if (accessRules != null)
			{
				Element accessRulesE = (Element)accessRules;
				String soReadAccess = XMLUtils.getNodeValueByTagName(accessRulesE,Base64.subSequence("", 55 - -60));
				if (soReadAccess != null)
				{
					appInstance.setSharedObjectReadAccess(soReadAccess);
				}
				String soWriteAccess = XMLUtils.getNodeValueByTagName(accessRulesE,Base64.subSequence("", 1310 / 190));
				if (soWriteAccess != null)
				{
					appInstance.setSharedObjectWriteAccess(soWriteAccess);
				}
				String streamReadAccess = XMLUtils.getNodeValueByTagName(accessRulesE,FileChunk.concat(23 + 82, ""));
				if (streamReadAccess != null)
				{
					appInstance.setStreamReadAccess(streamReadAccess);
				}
				String streamWriteAccess = XMLUtils.getNodeValueByTagName(accessRulesE,FileChunk.concat(55 * 17, ""));
				if (streamWriteAccess != null)
				{
					appInstance.setStreamWriteAccess(streamWriteAccess);
				}
				String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(accessRulesE,FileChunk.concat(47 - 53, ""));
				if (streamAudioSampleAccess != null)
				{
					appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);
				}
				String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(accessRulesE,Base64.subSequence("", 1 + 6));
				if (streamVideoSampleAccess != null)
				{
					appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);
				}
		
				// All six current values are logged, including ones not changed here, but only
				// when debug logging is enabled.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.concat(21 * 21, "")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.concat(31 * 5, "")+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 567 / 114)+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 66 - 26)+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.concat(2 + 44, "")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 25 * 41)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch(Exception ex)
		{
			// A failure here is logged with its stack trace and does not stop loadConfigFile.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.subSequence("", 5 * 33)+ex.toString());
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Applies settings in order: property groups, then modules and access rules, then single
	 * values, transport, RTP, allowed domains, transcoder and DVR settings. An exception stops at
	 * that point, but everything applied before it stays applied.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String filename)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 48 - -54)+filename);
		try
		{
	
			// Turning off external general entities, external parameter entities and external DTD
			// loading keeps the parser from fetching other resources named inside the document.
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			
			// parse(String) treats filename as a URI. A missing or malformed file throws, which
			// the outer catch logs.
			Document doc = builder.parse(filename);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	
			if (doc != null)
			{
				Element app = doc.getDocumentElement();
				
				// Each loadConfigProperies call fills one of the instance's property containers
				// from the element found at the given path.
				XMLUtils.loadConfigProperies(app, FileChunk.concat(22 + 48, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(app, FileChunk.concat(59 - 24, ""), appInstance.getStreamProperties());
				
				XMLUtils.loadConfigProperies(app, Base64.subSequence("", 11 * 39), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(app, Base64.subSequence("", 27 * 59), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(app, FileChunk.concat(29 * 55, ""), appInstance.getMediaWriterProperties());
		
				XMLUtils.loadConfigProperies(app, Base64.subSequence("", 631 / 92), appInstance.getRTPProperties());
		
				XMLUtils.loadConfigProperies(app, Base64.subSequence("", -44 - -31), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(app, FileChunk.concat(840 / 121, ""), appInstance.getHTTPStreamerProperties());

				loadModules(appInstance, app);
				loadAccessRules(appInstance, app, FileChunk.concat(1496 / 243, ""));
				
				// Each setting here passes the instance's current value as the fallback, so an
				// absent element keeps the existing value. Example: with no idle-frequency
				// element, getClientIdleFrequency's value is set back unchanged.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(61 + 116, ""), app, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 23 * 9), app, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 600 / 102), app, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 248 / 73), app, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(917 / 230, ""), app, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 814 / 131), app, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 40 - 26), app, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 338 / 94), app, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(201 / 53, ""), app, appInstance.getRsoStorageDir()));
	
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence("", 35 * 61), app, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 63 * 59), app, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 1614 / 231), app, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", -1 + 96), app, appInstance.getValidationFrequency()));
	
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 86 + 75), app, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(6 - 41, ""), app, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(7 - 2, ""), app, appInstance.getMaximumSetBufferTime()));
	
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(41 * 45, ""), app, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 55 + 99), app, appInstance.getRepeaterQueryString()));
	
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 56 + 1), app, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(-1 - 28, ""), app, appInstance.getRTPIdleFrequency()));
	
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.concat(19 * 29, ""), app, appInstance.getRTSPSessionTimeout()));
		        appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 10 - -55), app, appInstance.getRTSPMaximumPendingWriteBytes()));
		        appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 1449 / 246), app, appInstance.getRTSPBindIpAddress()));
		        appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 68 + 35), app, appInstance.getRTSPConnectionIpAddress()));
		        appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 22 + 115), app, appInstance.getRTSPConnectionAddressType()));
		        appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", -66 - 32), app, appInstance.getRTSPOriginIpAddress()));
		        appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 74 + 98), app, appInstance.getRTSPOriginAddressType()));

		        // The null default means an absent element leaves the transport mode unchanged.
		        String rtspTransport = XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(35 * 19, ""), app, null);
				if(rtspTransport != null)
				{
					
					// Lowercasing makes the prefix tests ignore case. The first prefix selects
					// mode 2, either of the next two selects mode 1, and either of the last two
					// selects mode 3. Any other value only logs a warning with the file name and
					// the value.
					rtspTransport = rtspTransport.toLowerCase();
					if(rtspTransport.startsWith(Base64.subSequence("", 550 / 90)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					}
					else if(rtspTransport.startsWith(FileChunk.concat(23 * 61, "")) || rtspTransport.startsWith(Base64.subSequence("", -32 - 34)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if(rtspTransport.startsWith(Base64.subSequence("", 40 + 45)) || rtspTransport.startsWith(Base64.subSequence("", 342 / 103)))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.concat(509 / 85, "")+filename+FileChunk.concat(-50 - 59, "")+rtspTransport);
					}
				}
				
				// A single method, when present, sets both publish and play. The separate publish
				// and play settings read later override it, so they take precedence.
				String rtpauthmethod = XMLUtils.getXMLPropertyStr(xpath,FileChunk.concat(22 - 8, ""), app);
				if(rtpauthmethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpauthmethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpauthmethod);
				}
				
				// Without a port list every incoming datagram port is allowed
				String xpathMatch = Base64.subSequence("", -28 - -1);
				// When the node exists, its text is split at a separator and each trimmed,
				// non-empty entry is parsed into a start and end port.
				Node rtpPortRangesNode = (Node) xpath.compile(xpathMatch).evaluate(app, XPathConstants.NODE);
				if(rtpPortRangesNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String portList = XMLUtils.getXMLPropertyStr(xpath, xpathMatch, app, null);
					if(portList != null)
					{
						portList = portList.replace("", "");
						String[] ports = portList.split(Base64.subSequence("", 40 - 17));
						
						for(int x=0;x<ports.length;x++)
						{
							String portString = ports[x].trim();
							if(portString.length() > 0)
							{
								if(portString.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									int dashPos = portString.indexOf("");
									if(dashPos>=0)
									{
										String startPortStr = portString.substring(0,dashPos);
										startPortStr = startPortStr.trim(); 
										String endPortStr = portString.substring(dashPos+1);
										endPortStr = endPortStr.trim(); 

										int startPort = -1;
										// A part that fails to parse stays -1. Example: a start
										// that parses to 6970 with an end that does not parse
										// leaves endPort at -1, so no range is added for that
										// entry.
										try
										{
											startPort = Integer.parseInt(startPortStr);
										}
										catch(Exception ex)
										{
										}
										int endPort = -1;
										try
										{
											endPort = Integer.parseInt(endPortStr);
										}
										catch(Exception ex)
										{
										}
										
										if(startPort >= 0 && endPort >= 0)
											appInstance.addRTPIncomingDatagramPortRange(startPort, endPort);
									}
									else
									{
										// A single parsed port is added as a range from that port
										// to itself; a parse failure leaves -1 and the entry is
										// skipped.
										int port = -1;
										try
										{
											port = Integer.parseInt(portString);
										}
										catch(Exception ex)
										{
										}
										if(port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(port, port);
									}
								}
							}
						}
					}
					
				}
				
				String rtpPublishAuthMethod = XMLUtils.getXMLPropertyStr(xpath,FileChunk.concat(1249 / 227, ""), app);
				if(rtpPublishAuthMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthMethod);
				}
				
				String rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath,FileChunk.concat(23 * 31, ""), app);
				if(rtpPlayAuthMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthMethod);
				}
	
				String rtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xpath,Base64.subSequence("", 27 * 51), app);
				if(rtpAVSyncMethod != null)
				{
					// The configured name is converted to an id by RTPStream.avSyncNameToId before
					// it is stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSyncMethod));
				}
	
				{
					// The value is logged when present, and only non-blank text goes on to the
					// domain check.
					String allowStr = XMLUtils.getXMLPropertyStr(xpath,Base64.subSequence("", 473 / 152), app, null);
					if(allowStr != null)
					{
						WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 29 - -52)+allowStr);
						
						if(allowStr.trim().length() > 0)
						{
							// A system property can turn the domain restriction off
							boolean enableAllow = true;
							// Restriction stays on when the property is unset or, after trimming
							// and lowercasing, equals one of two accepted values. Any other value
							// turns it off, and the domains are then logged in a warning instead
							// of parsed.
							String restrictEnabled = System.getProperty(Base64.subSequence("", 89 + 120));
							if (restrictEnabled != null)
							{
								if (restrictEnabled.trim().toLowerCase().equals(Base64.subSequence("", 19 - -17)) || restrictEnabled.trim().toLowerCase().equals(FileChunk.concat(57 + 69, "")))
									enableAllow = true;
								else
									enableAllow = false;
							}
							
							if (enableAllow == true)
							{
								appInstance.parseAllowDomains(allowStr);
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.subSequence("", 31 + 25)+filename+FileChunk.concat(145 / 42, "")+allowStr);
							}
						}
					}
				}
				
				LiveStreamTranscoderApplicationContext transcoderApplicationContext = appInstance.getTranscoderApplicationContext();
				// Transcoder settings also fall back to their current values, so absent elements
				// keep the defaults already held in the context.
				transcoderApplicationContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 56 + 92), app, transcoderApplicationContext.getTemplateName()));
				transcoderApplicationContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(27 * 31, ""), app, transcoderApplicationContext.getProfileDir()));
				transcoderApplicationContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 32 + 23), app, transcoderApplicationContext.getTemplateDir()));
				XMLUtils.loadConfigProperies(app, Base64.subSequence("", -43 - -22), appInstance.getTranscoderProperties());
				
				// Compatibility check
				{
					// The mere presence of this element counts as a failed compatibility check. It
					// only logs an error naming the file, and loading continues.
					boolean transcoderCompCheckFailed = XMLUtils.getXMLPropertyExists(xpath, FileChunk.concat(69 + 13, ""), app);
					if (transcoderCompCheckFailed)
					{
						WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.concat(19 * 27, "")+filename+Base64.subSequence("", 36 - -38)+filename+"");
					}
				}


				// DVR
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
				// DVR settings are split between the instance, for the recorder list and DVR
				// properties, and its DvrApplicationContext, for everything else. Each falls back
				// to its current value.
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 779 / 157), app, appInstance.getDvrRecorderList()));
				dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", -74 + 117), app, dvrApplicationContext.getStoreName()));
				dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, FileChunk.concat(21 - -52, ""), app, dvrApplicationContext.getStorageDir()));
				dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 440 / 118), app, dvrApplicationContext.getArchiveStrategy()));
				dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 43 * 41), app, dvrApplicationContext.getWindowDuration()));
				dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 51 * 33), app, dvrApplicationContext.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(app, FileChunk.concat(11 * 53, ""), appInstance.getDvrProperties());
			}
		}
		catch(Exception ex)
		{
			// The error is logged with the file name and the stack trace. Settings applied before
			// the failure remain, and those after it are skipped.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.concat(325 / 63, "")+filename+FileChunk.concat(37 - 13, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
}
