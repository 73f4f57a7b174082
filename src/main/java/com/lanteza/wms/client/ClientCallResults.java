package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

// the result handlers of the calls the server made to a client, by the call's transaction id
public class ClientCallResults
{
	private Map results = new HashMap();
	/**
	 * Ids start at 1 and rise by one for each call.
	 */
	private int resultIndex = 1;

	public synchronized int add(IModuleCallResult result)
	{
		int resultId = resultIndex++;
		results.put(new Integer(resultId), result);
		return resultId;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult result = null;
		synchronized (this)
		{
			// The id is the second parameter of the result; removing it means each handler runs at
			// most once.
			result = (IModuleCallResult) results.remove(new Integer(params.getInt(1)));
		}
		// The handler runs outside the lock, so it may add new calls itself.
		if (result != null)
			result.onResult(client, function, params);
		else
			WMSLoggerFactory.getLogger(ClientCallResults.class).debug("ClientCallResults.handleResult: no handler for result: " + params.getInt(1));
	}

	public synchronized void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
