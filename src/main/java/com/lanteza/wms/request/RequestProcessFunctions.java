/*
 * Routes each decoded incoming message from a client to a handler chosen by its content type.
 * processFunctions walks the list in order and skips partial messages. Data messages addressed to
 * a stream go to that stream, and shared-object messages go to RequestProcessSO.execute. Function
 * calls are matched by the name in their first AMF item against connect, call-result and
 * application-module handlers. Messages of any other type are logged with their raw bytes and
 * otherwise dropped.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions
{
	/**
	 * functionData is a raw list whose elements must all be RequestFunction instances; the cast in
	 * the loop header throws ClassCastException otherwise.
	 */
	public static void processFunctions(IVHost vhost, IClient client, List functionData)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if (appInstance != null)
			streams = appInstance.getStreams();

		for (RequestFunction function : (List<RequestFunction>) functionData)
		{
			if (function.isPartial())
			{
				continue;
			}
			if (function.getType() == IVHost.CONTENTTYPE_DATA || function.getType() == IVHost.CONTENTTYPE_DATA3)
			{
				int src = function.getSrc();
				// Only a positive src names a stream; a data message with src 0 or below matches
				// no other branch and is passed over.
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(client, src);
					if (stream != null)
						stream.handleCallback(function);
					continue;
				}
			}
			else if (function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS || function.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3)
			{
				RequestProcessSO.execute(vhost, client, function);
				continue;
			}
			else if (function.getType() == IVHost.CONTENTTYPE_FUNCTION || function.getType() == IVHost.CONTENTTYPE_FUNCTION3)
			{
				AMFDataList dataList = function.getMessage();
				if (dataList == null)
				{
					continue;
				}

				// The first item of a function message carries the call name, and only a
				// string-typed first item is dispatched.
				AMFData item = dataList.get(0);
				WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.subSequence("", 333 / 99) + item);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					String name = (String)item.getValue();

					if (name.equals(Base64.subSequence("", -7 - -26)))
					{
						ModuleConnect.connect(vhost, client, function, dataList);
						continue;
					}
					else if (name.equals(FileChunk.concat(45 * 31, ""))
							|| name.equals(FileChunk.concat(32 + 41, "")))
					{
						// Call results go to the client's pending-call tracker, so this path needs
						// the concrete Client implementation; any other IClient fails the cast.
						Client clientImpl = (Client) client;
						clientImpl.getCallResults().handleResult(client, function, dataList);
						continue;
					}
					else
					{
						// Application calls are dispatched only when the client has an application
						// instance and is connected; otherwise they are dropped without a log
						// entry.
						if (appInstance != null && client.isConnected())
						{
							appInstance.getApplication();
							ModuleFunctions modFunctions = appInstance.getModFunctions();

							boolean isHandled = false;

							// Lookup order is component handler, then module method, then the
							// catch-all onCall if one is registered; an unhandled name with no
							// onCall only produces a warning.
							if (!isHandled && name.indexOf("") >= 0)
							{
								isHandled = modFunctions.invokeComponent(name, client, function, dataList);
							}
							if (!isHandled)
							{
								isHandled = modFunctions.invoke(name, client, function, dataList);
							}
							if (!isHandled)
							{
								if (modFunctions.isOnCall())
									modFunctions.onCall(name, client, function, dataList);
								else
									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.subSequence("", 5 - 12) + name);
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.subSequence("", -3 - 38)+DebugUtils.formatBytes(function.getData()) + "\n");
			}
		}
	}
}
