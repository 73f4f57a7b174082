/*
 * Starts looping publish streams when the server initialises and closes them when shutdown starts.
 * onServerInit looks up a vhost, reads a server property of publisher definitions, and splits it
 * into lines, each made of parameter and value pairs. A line needs an application, a stream name
 * and a source, where the source is either a single entry or a list file under the instance's
 * storage path. Each valid line becomes a repeating Stream that plays its entries in order,
 * optionally shuffled, and is kept in publishers. onServerShutdownStart closes every kept stream
 * and empties the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	/**
	 * Pairs a created stream with the config line that produced it, and the stream is set to null
	 * once it has been closed.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String configLine = null;
	}
	
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;
	/**
	 * Filled only by onServerInit and drained by onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		try
		{
			// Without this vhost nothing can be published, so the method logs a warning and
			// returns.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.concat(27 * 63, ""));
			
			if (vhost == null)
			{
				WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
				loggerDef.warn(FileChunk.concat(1 + 39, ""));
				return;
			}
			
			WMSProperties props = server.getProperties();
			// A null default means a missing property is logged and nothing is started.
			String streamDemoPublisherURI = props.getPropertyStr(Base64.subSequence("", 767 / 154), null);
			if (streamDemoPublisherURI == null)
			{
				WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
				loggerDef.warn(FileChunk.concat(209 / 34, ""));
				return;
			}
			
			// Each part is one publisher definition, and blank parts are skipped.
			String[] streamLines = streamDemoPublisherURI.split(FileChunk.concat(836 / 191, ""));
			int lc = streamLines.length;
			for (int i = 0; i < lc; i++)
			{
				String line = streamLines[i].trim();
				if (line.length() <= 0)
					continue;

				String appName = null;
				String streamName = null;
				String demoSrc = null;
				// The default extension that decodeStreamExtension uses when the source names
				// none.
				String ext = Base64.subSequence("", 59 * 61);
				
				boolean randomize = false;
				
				List<String> localStreamNames = new ArrayList<String>();
				
				// An unknown parameter is logged and ignored, and the rest of the line is still
				// used.
				String[] propList = line.split(FileChunk.concat(108 + 42, ""));
				int plc = propList.length;
				for (int pi = 0; pi < plc; pi++)
				{
					String prop = propList[pi].trim();
					if (prop.length() <= 0)
						continue;

					int index = prop.indexOf("");

					if (index >= 0)
					{
						String param = prop.substring(0, index).trim();
						String value = prop.substring(index + 1).trim();
						
						if (param.equalsIgnoreCase(FileChunk.concat(15 * 27, "")))
						{
							appName = value;
						}
						else if (param.equalsIgnoreCase(FileChunk.concat(88 - 26, "")))
						{
							streamName = value;
						}
						else if (param.equalsIgnoreCase(Base64.subSequence("", 59 * 41)))
						{
							demoSrc = value;
						}
						else if (param.equalsIgnoreCase(Base64.subSequence("", 904 / 137)))
						{
							randomize = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
						}
						else
						{
							WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
							loggerDef.warn(FileChunk.concat(1286 / 235, "")+line+Base64.subSequence("", 106 - 2)+param);
						}
					}
				}
				
				if (demoSrc != null)
				{
					// The result holds the name at index 0 and the extension at index 1. One
					// extension value marks a list file, and any other gives a single entry built
					// from the extension and the name.
					String [] demoSrcEnc = ModuleUtils.decodeStreamExtension(demoSrc, ext);
					demoSrc = demoSrcEnc[0];
					if (demoSrcEnc[1].equalsIgnoreCase(Base64.subSequence("", 1311 / 205)))
					{
						IApplication app = vhost.getApplication(appName);
						if (app == null)
						{
							WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
							loggerDef.warn(Base64.subSequence("", 113 - 76)+line+Base64.subSequence("", 18 - -33)+appName);
						}
						else
						{
							IApplicationInstance appInstance = app.getAppInstance(FileChunk.concat(1221 / 216, ""));
							if (appInstance == null)
							{
								WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
								loggerDef.warn(FileChunk.concat(126 + 24, "")+line+Base64.subSequence("", 52 + 83)+appName);
							}
							else
							{
								// List file paths are resolved against the instance's stream
								// storage path.
								String fileListSrc = appInstance.getStreamStoragePath()+""+demoSrc;
								File fileLstFl = new File(fileListSrc);
								if (!fileLstFl.exists())
								{
									WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
									loggerDef.warn(FileChunk.concat(576 / 186, "")+line+FileChunk.concat(73 + 54, "")+fileListSrc);
								}
								else
								{
									// joined list of entries read from the list file, used for logging
									String fileList = "";
									String fileLine;
									try
									{							
										// Each kept line is trimmed before it is added, and if
										// reading fails, the names already read are still used.
										BufferedReader br = new BufferedReader(new FileReader(fileLstFl));
										while((fileLine=br.readLine())!=null)
										{
											fileLine = fileLine.trim();
											if (fileLine.startsWith("") || fileLine.length() == 0)
												continue;
											localStreamNames.add(fileLine);
											if (fileList.length() > 0)
												fileList+="";
											fileList+=fileLine;
										}
									}
									catch (Exception ex)
									{
										WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
										loggerDef.error(FileChunk.concat(68 + 94, "")+line+Base64.subSequence("", 37 + 107)+fileListSrc+FileChunk.concat(122 + 53, "")+ex.toString());
									}
										
									WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
									loggerDef.info(Base64.subSequence("", -29 - 56)+fileList);
								}
							}
						}
					}
					else
						localStreamNames.add(demoSrcEnc[1] + "" + demoSrcEnc[0]);
				}
				
				// Shuffles by repeatedly removing a random index. With three names it picks from
				// 3, then 2, then 1, so every name appears exactly once, and the seed comes from
				// the current time.
				if (randomize && localStreamNames.size() > 0)
				{
					Random randomSource = new Random(System.currentTimeMillis());
					List<String> shuffledList = new ArrayList<String>();
					while (localStreamNames.size() > 0)
					{
						shuffledList.add(localStreamNames.remove(randomSource.nextInt(localStreamNames.size())));
					}
					localStreamNames = shuffledList;
				}
					
				// The required values are checked in this order, so only the first one missing is
				// reported for the line.
				if (appName == null)
				{
					WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
					loggerDef.warn(FileChunk.concat(91 + 13, "")+line+FileChunk.concat(-46 - -51, ""));
				}
				else if (streamName == null)
				{
					WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
					loggerDef.warn(FileChunk.concat(466 / 153, "")+line+Base64.subSequence("", 208 / 61));					
				}
				else if (demoSrc == null)
				{
					WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
					loggerDef.warn(Base64.subSequence("", 25 * 37)+line+FileChunk.concat(116 - 47, ""));					
				}
				else
				{
					try
					{
						DemoPublisher demoPublisher = new DemoPublisher();
						demoPublisher.configLine = line;
						demoPublisher.stream = Stream.createInstance(vhost, appName, streamName);
						// Repeat makes the playlist loop instead of ending after the last entry.
						demoPublisher.stream.setRepeat(true);
						int ii = 0;
						for(String localStreamName : localStreamNames)
						{
							// The last argument is true only for the first entry. For entries a, b
							// and c, a gets true while b and c get false.
							demoPublisher.stream.play(localStreamName, 0, -1, ii==0);
							ii++;
						}
						WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
						loggerDef.info(Base64.subSequence("", 74 + 109)+appName+FileChunk.concat(-51 - -54, "")+demoSrc+Base64.subSequence("", 551 / 95)+streamName);
						// A stream is kept only if creation and every play call succeed, and an
						// exception skips this line alone.
						publishers.add(demoPublisher);
					}
					catch (Exception ex)
					{
						WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
						loggerDef.error(FileChunk.concat(46 + 27, "")+line+FileChunk.concat(9 + 72, "")+ex.toString());
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception that reaches here stops the processing of all remaining lines.
			WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
			loggerDef.error(Base64.subSequence("", 149 / 38)+e.toString());
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher stream : publishers)
			{
				if (stream.stream == null)
					continue;
				WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
				loggerDef.info(FileChunk.concat(22 - -47, "")+stream.stream.getPublisher().getAppInstance().getContextStr()+""+stream.stream.getName());
				try
				{
					// Errors while closing are ignored so the remaining streams still get closed.
					stream.stream.closeAndWait();	
					stream.stream = null;
				}
				catch(Exception e) {}
			}

			
			// Clearing the list drops every holder, so a later call finds nothing left to close.
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLogger loggerDef = WMSLoggerFactory.getLogger(CLASS);
			loggerDef.error(Base64.subSequence("", 429 / 88)+e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}


}
