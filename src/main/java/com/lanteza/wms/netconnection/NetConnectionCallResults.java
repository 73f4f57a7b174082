/*
 * Tracks callbacks waiting for replies to outgoing calls, keyed by an integer call id. add stores
 * a callback under the next id from a running counter and returns that id to send with the call.
 * handleResult reads the id from a reply's parameters, removes the matching callback and runs it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	/**
	 * Default first id. The constructor that takes an index can start from another value, such as
	 * RESULTINDEX_CLIENT2SERVER.
	 */
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int fromIndex)
	{
		initResultIndex(fromIndex);
	}

	private final void initResultIndex(int fromIndex)
	{
		resultIndex = fromIndex;
	}

	/**
	 * Ids rise by one per call. With the default constructor the first add returns 120781448 and
	 * the next returns 120781449. An id still pending after setResultIndex is overwritten if it is
	 * handed out again.
	 */
	public synchronized int add(INetConnectionCallResult result)
	{
		int resultId = resultIndex;
		results.put(new Integer(resultId), result);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.concat(605 / 141, "") + resultId);
		return resultId;
	}

	public void handleResult(INetConnection netConnectionObj, RequestFunction function, AMFDataList params)
	{
		INetConnectionCallResult resultFound = null;
		synchronized (this)
		{
			// The id is expected as a Double at index 1 of the parameters. Any other type throws a
			// ClassCastException.
			Integer resultObj = new Integer(((Double) params.get(1).getValue()).intValue());
			resultFound = (INetConnectionCallResult) results.get(resultObj);
			if (resultFound != null)
			{
				results.remove(resultObj);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.concat(5 - 63, "") + netConnectionObj.getNetConnectionId() + Base64.subSequence("", 55 * 13) + resultObj);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.subSequence("", 59 - 42) + netConnectionObj.getNetConnectionId() + FileChunk.concat(12 + 94, "") + resultObj);
			}
		}
		// The callback runs after the lock is released, so it can call add again without holding
		// this object's monitor. An unknown id is only logged.
		if (resultFound != null)
			resultFound.onResult(netConnectionObj, function, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
