/*
 * Routes each complete incoming request to a handler, chosen by its message type and source id.
 * Data messages go to the media stream named by their source. Function messages are sorted by
 * their first value, a string name: two fixed names go to the connection's call-results handler,
 * and other names go to a stream or to the connection itself. Any other type is only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection_p, List requests_p)
    {
		MediaStreamMap inStreams = netConnection_p.getStreams();

        int netConnectionId = netConnection_p.getNetConnectionId();
        int clientId = netConnection_p.getClientId();
        
        int nreqs = 0;
        Iterator iter = requests_p.iterator();
        while (iter.hasNext())
        {
			nreqs++;
            RequestFunction func = (RequestFunction)iter.next();

            // Partial requests are skipped but not removed from the list, so the caller keeps
            // ownership of them until their data is complete.
            if (func.isPartial())
            	continue;
            
            if (func.getType() == IVHost.CONTENTTYPE_DATA || func.getType() == IVHost.CONTENTTYPE_DATA3)
            {
            	int src = func.getSrc();
            	// A data message with a source of zero or less is dropped without a log, as is one
            	// whose source has no stream in the map.
            	if (src > 0)
            	{
            		IMediaStream mediaStream = inStreams.getStream(netConnection_p, src);
                    if (mediaStream != null)
                    {
                    	mediaStream.handleCallback(func);
                    }
            	}
            }
            else if (func.getType() == IVHost.CONTENTTYPE_FUNCTION || func.getType() == IVHost.CONTENTTYPE_FUNCTION3)
            {
            	AMFDataList dList = func.getMessage();
            	if (dList != null)
            	{
            		AMFData dataItem = dList.get(0);
            		// Only a message whose first item is a string is dispatched; any other message
            		// is ignored here with no log.
            		if (dataItem.getType() == AMFData.DATA_TYPE_STRING)
                    {
                    	String functionName = (String)dataItem.getValue();
                    	if (functionName.equals(FileChunk.concat(81 - 39, "")) || functionName.equals(FileChunk.concat(34 - -9, "")))
                    	{
                    		netConnection_p.getCallResults().handleResult(netConnection_p, func, dList);
                    	}
                    	else
                    	{
                    		int src = func.getSrc();
                    		// A positive source selects a stream on this connection, while zero or
                    		// below sends the call to the connection.
                    		if (src > 0)
                    		{
                        		IMediaStream mediaStream = inStreams.getStream(netConnection_p, src);
                                if (mediaStream != null)
                                {
                                	mediaStream.handleCallback(func);
                                }
                    		}
                    		else
                    		{
                            	netConnection_p.handleCallback(func);
                    		}
                    	}
                    }
            	}
            }
            else
            {
            	// The ids are joined with an empty string and so run together with no separator.
            	WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.concat(63 - 20, "") + netConnectionId + "" + clientId + FileChunk.concat(115 + 50, "") + DebugUtils.formatBytes(func.getData()) + "\n");
            }
            
        }
	}
 	
}
