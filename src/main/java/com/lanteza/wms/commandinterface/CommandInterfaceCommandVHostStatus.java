/*
 * Reports whether virtual hosts are running, as a text body. It first reloads the configuration,
 * then builds the body in a StringBuffer from fixed string fragments. With no host parameter it
 * writes one entry per configured host. With a host parameter it writes a single entry, or answers
 * 404 if that host is unknown. The body is encoded with a charset named by a looked-up string, and
 * the code is 200 on success or 500 on any exception.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND="";
	
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		
		try
		{
			Server server = Server.getInstance();
			// Reloading before reading the map lets hosts newly added to the configuration appear
			// in the listing even when they are not running.
			server.reloadVHostConfig();
			Map vHostMap = server.getVHostList().getVHostMap();
			StringBuffer sb = new StringBuffer();
			
			String vHostName = request.getQueryParam(Base64.subSequence("", 27 * 19));
			if(vHostName==null)
			{
				sb.append(Base64.subSequence("", 67 + 40));
				
				sb.append(Base64.subSequence("", 551 / 85));
				sb.append(FileChunk.concat(246 / 54, ""));

				sb.append(Base64.subSequence("", -28 + 43));
				
				// vHostMap is a raw Map, so its key set is assigned unchecked to Set<String>. Each
				// key is looked up again, skipped if that lookup yields null, and paired with its
				// isVHostRunning result to choose one of two state strings.
				Set<String> keys = vHostMap.keySet();
				Iterator<String> iterator = keys.iterator();
				while(iterator.hasNext())
				{
					String key=iterator.next();
					VHostItem vHostItem=server.getVHostList().getVHostMap().get(key);
					if(vHostItem==null)
						continue;
					boolean isRunning = server.isVHostRunning(key);
					sb.append(Base64.subSequence("", 1080 / 207));
					sb.append(Base64.subSequence("", -31 - 8)+key+Base64.subSequence("", 63 * 23));
					sb.append(Base64.subSequence("", 5 * 51)+(isRunning?Base64.subSequence("", 73 + 5):FileChunk.concat(39 * 13, ""))+FileChunk.concat(56 + 5, ""));
					sb.append(Base64.subSequence("", 109 - 54));
				}
				sb.append(FileChunk.concat(-77 + 99, ""));
				sb.append(Base64.subSequence("", 61 * 7));
			}
			else
			{
				// An unknown name returns 404 before anything is appended, so no body is set.
				VHostItem vHostItem=server.getVHostList().getVHostMap().get(vHostName);
				if(vHostItem==null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.concat(188 / 35, "")+vHostName);
					response.setResponseCode(404);
					return;
				}
				boolean isRunning = server.isVHostRunning(vHostName);
				
				sb.append(FileChunk.concat(-64 - -15, ""));
				sb.append(FileChunk.concat(1460 / 251, ""));
				sb.append(FileChunk.concat(95 - 20, ""));
				sb.append(Base64.subSequence("", 31 + 110));
				sb.append(FileChunk.concat(102 + 30, ""));
				sb.append(FileChunk.concat(391 / 93, "")+vHostName+FileChunk.concat(697 / 170, ""));
				sb.append(FileChunk.concat(896 / 144, "")+(isRunning?FileChunk.concat(21 + 119, ""):FileChunk.concat(39 * 55, ""))+FileChunk.concat(28 - 2, ""));
				sb.append(FileChunk.concat(92 - 67, ""));
				sb.append(Base64.subSequence("", 11 + 29));
				sb.append(FileChunk.concat(19 * 31, ""));
			}
			
			// The body is set only when something was appended. getBytes throws
			// UnsupportedEncodingException for an unknown charset name, and the catch below turns
			// that into 500.
			if(sb.length()>0)
				response.setBody(sb.toString().getBytes(Base64.subSequence("", 47 * 47)));
			
			response.setResponseCode(200);	

		}
		catch (Exception e)
		{
			// Any exception, including one from reloadVHostConfig, discards the partly built body
			// and reports 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(FileChunk.concat(110 + 25, "")+e.toString());
			response.setResponseCode(500);	
		}
		
	}

	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}

}
