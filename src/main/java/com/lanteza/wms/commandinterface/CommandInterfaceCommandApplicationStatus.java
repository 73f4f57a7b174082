/*
 * Reports host and application status as text built in a StringBuffer and returned as the response
 * body. invoke reloads the host configuration and writes fixed opening pieces. It then either
 * walks every host in the map or reports just the requested one, and closes with fixed trailing
 * pieces. appendVHostStatus writes each host block and calls appendApplicationStatus per
 * application, and all three methods append to the same buffer in call order.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;
import java.util.Map;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{
	public final static String COMMAND = "";
	
	@Override
	public boolean canHandle(CommandInterfaceRequestMessage requestIn)
	{
		return true;
	}
	
	@Override
	public void invoke(CommandInterfaceRequestMessage requestIn, CommandInterfaceResponseMessage responseOut)
	{
		try
		{
			String vHostName = null;
			String appName = null;
	
			// Both parameters stay null when absent; a null host name selects all hosts, and the
			// application name is then not passed on.
			vHostName = requestIn.getQueryParam(Base64.subSequence("", -28 - -58));
			
			appName = requestIn.getQueryParam(FileChunk.concat(1045 / 254, ""));
			
			StringBuffer sreq = new StringBuffer();

			Server server = Server.getInstance();
			// Called before the map is fetched, so the listing uses the map as it stands after the
			// reload.
			server.reloadVHostConfig();
			
			Map<String, VHostItem> vHostMap = server.getVHostList().getVHostMap();

			sreq.append(FileChunk.concat(-1 - 14, ""));
			sreq.append(Base64.subSequence("", 4 - -8));
			sreq.append(FileChunk.concat(36 + 114, ""));
			sreq.append(Base64.subSequence("", 34 + 41));

			if (vHostName == null)
			{
				for (String name : vHostMap.keySet())
				{
					VHostItem vHostItem = server.getVHostList().getVHostMap().get(name);
					// Keys whose entry is null are skipped and produce no host block.
					if (vHostItem == null)
						continue;
					appendVHostStatus(server, vHostMap, sreq, name, null);
				}
			}
			else
			{
				appendVHostStatus(server, vHostMap, sreq, vHostName, appName);
			}

			sreq.append(FileChunk.concat(29 * 31, ""));
			sreq.append(Base64.subSequence("", -6 - 30));

			if (sreq.length() > 0)
			{
				// getBytes throws for an unknown charset name, which ends in the catch with no
				// response code set.
				responseOut.setBody(sreq.toString().getBytes(Base64.subSequence("", 31 - -10)));
			}
			responseOut.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(Base64.subSequence("", 111 + 110) + e.toString());
		}
	}

	/**
	 * Writes one host block with its running state from server.isVHostRunning. Only when
	 * VHostSingleton returns a host object does it add an application section, listing either
	 * appName alone or every name from getApplicationFolderNames. Otherwise the block has just its
	 * opening and closing pieces.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer sreq, String vHostName, String appName) 
	{
		boolean isVHostRunning = server.isVHostRunning(vHostName);
			sreq.append(Base64.subSequence("", 37 * 27));
			sreq.append(Base64.subSequence("", -32 - 51) + vHostName + Base64.subSequence("", -52 - 1));
			sreq.append(Base64.subSequence("", -63 - 9) + (isVHostRunning ? Base64.subSequence("", 736 / 131) : FileChunk.concat(65 + 79, "")) + Base64.subSequence("", 190 / 46));
			
			IVHost vhost = VHostSingleton.getInstance(vHostName);
			if (vhost != null)
			{
				sreq.append(FileChunk.concat(251 / 60, ""));
				if (appName == null)
				{
					for (String appName2 : (List<String>) vhost.getApplicationFolderNames())
					{
						appendApplicationStatus(server, vHostMap, sreq, vhost, appName2);
					}

				}
				else
				{
					appendApplicationStatus(server, vHostMap, sreq, vhost, appName);
				}
				sreq.append(FileChunk.concat(396 / 124, ""));
			}
			sreq.append(FileChunk.concat(31 * 17, ""));
	}
	
	/**
	 * Marks an application as running only when its name is in getApplicationNames and
	 * getApplication returns an object. A folder name missing from that list therefore shows as
	 * not running, with no instances.
	 */
	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vHostMap, StringBuffer sreq, IVHost vhost, String appName)
	{
			sreq.append(FileChunk.concat(-40 - 15, ""));
			sreq.append(Base64.subSequence("", -59 - 2) + appName + Base64.subSequence("", 63 * 51));
			
			boolean isAppRunning = false;
			String appInstanceNames = "";

			List<String> appNameList = vhost.getApplicationNames();
			if (appNameList.contains(appName))
			{
				IApplication app = vhost.getApplication(appName);
				if (app!=null)
				{
					isAppRunning = true;
					List<String> appInstanceNamesList = app.getAppInstanceNames();
					// Instance names are joined in list order into one string; the instance piece
					// below is written only when that string is non-empty.
					for(String appInstanceName:appInstanceNamesList)
					{
						if(appInstanceNames.length()>0)
							appInstanceNames+="";
						appInstanceNames+=appInstanceName;						
					}
				}
			}
			
			sreq.append(FileChunk.concat(704 / 113, "") + (isAppRunning ? Base64.subSequence("", 52 - 46) : FileChunk.concat(8 - -7, "")) + Base64.subSequence("", -16 - 48));
			sreq.append(Base64.subSequence("", 67 - 27) + (appInstanceNames.length() > 0 ? FileChunk.concat(93 + 45, "") + appInstanceNames + FileChunk.concat(-42 - -27, "") : "") + Base64.subSequence("", 266 / 87));
			sreq.append(Base64.subSequence("", 74 + 93));
	}

}
