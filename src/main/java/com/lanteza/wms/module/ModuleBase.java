/*
 * Static helpers that module classes use to read incoming AMF call arguments, reply to callers and
 * report errors. An incoming parameter list holds the method name at index 0 and a numeric call id
 * at index 1, and the caller's own arguments start at index 3, so the PARAM constants start at 3.
 * Callback lists put their arguments right after index 0, so the CALLBACK constants start at 1.
 * The typed getters check the list size and the element's AMF type, and they fall back to a
 * default when either check fails. The sendResult overloads and the onStatus error helpers each
 * build a ResponseFunction and append it to the client's response function list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index of the method name, which invokePrevious reads to choose the handler it delegates to.
	 */
	public static final int PARAMMETHODNAME = 0;
	/**
	 * Caller arguments begin at index 3, and index 1 holds the call id that sendResult checks.
	 * Index 2 is not read in this class.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	/**
	 * Callback arguments follow index 0 directly, so these indices run from 1 to 10.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	     	
	/**
	 * Counts caller arguments from PARAM1. A list of size 5 holds arguments at indices 3 and 4,
	 * which gives 2. A list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size() - 3;
	}

	/**
	 * Callback arguments follow index 0 only, so a list of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size() - 1;
	}

	/**
	 * Returns the element's AMF type code. It returns 5 when the index is past the end or the slot
	 * holds null.
	 */
	protected static int getParamType(AMFDataList params, int index)
	{
		int ret = 5;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data != null)
				ret = data.getType();
		}
		return ret;
	}

	/**
	 * Returns null instead of throwing when the index is past the end.
	 */
	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData ret = null;
		if (params.size() > index)
			ret = params.get(index);
		return ret;
	}

	/**
	 * A slot that holds another AMF type makes the cast throw ClassCastException. Only an
	 * out-of-range index yields null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray ret = null;
		if (params.size() > index)
			ret = (AMFDataMixedArray) params.get(index);
		return ret;
	}

	/**
	 * Follows the same rules as getParamMixedArray, but for AMFDataObj.
	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj ret = null;
		if (params.size() > index)
			ret = (AMFDataObj) params.get(index);
		return ret;
	}

	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	/**
	 * Only a string or an AMF null changes the result. A string returns its value, and an AMF null
	 * returns null even when a default was given. Any other type, such as a number, returns
	 * defaultValue unchanged.
	 */
	protected static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		String ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
				ret = (String) data.getValue();
			else if (data.getType() == AMFData.DATA_TYPE_NULL)
				ret = null;
		}
		return ret;
	}

	/**
	 * Returns null when the index is out of range or the slot is not an AMF date. There is no
	 * overload that takes a default.
	 */
	protected static Date getParamDate(AMFDataList params, int index)
	{
		Date ret = null;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_DATE)
				ret = (Date) data.getValue();
		}
		return ret;
	}

	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params, index, 0);
	}

	/**
	 * Reads only AMF number slots, and truncates their Double toward zero, so 3.9 gives 3 and -3.9
	 * gives -3. Any other type returns defaultValue.
	 */
	protected static int getParamInt(AMFDataList params, int index, int defaultValue)
	{
		int ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double) data.getValue()).intValue();
		}
		return ret;
	}

	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params, index, 0.0);
	}

	/**
	 * Reads AMF numbers unchanged. A missing slot or any other type returns defaultValue.
	 */
	protected static double getParamDouble(AMFDataList params, int index, double defaultValue)
	{
		double ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double) data.getValue()).doubleValue();
		}
		return ret;
	}

	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params, index, 0L);
	}

	/**
	 * Follows the same rules as getParamInt but converts to long, so a whole number above
	 * Integer.MAX_VALUE, such as 5000000000, keeps its value.
	 */
	protected static long getParamLong(AMFDataList params, int index, long defaultValue)
	{
		long ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = ((Double) data.getValue()).longValue();
		}
		return ret;
	}

	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	/**
	 * An AMF boolean is used directly. A string is compared case-insensitively against two fixed
	 * strings and gives true only on a match; a non-matching string gives false and overrides the
	 * default. Any other type keeps defaultValue.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		boolean ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
				ret = (Boolean) data.getValue();
			else if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String value = (String) data.getValue();
				ret = value.compareToIgnoreCase(Base64.subSequence("", -33 - -57)) == 0 || value.compareToIgnoreCase(Base64.subSequence("", 55 * 15)) == 0;
			}
		}
		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	/**
	 * Follows the client to its application instance and then to the application. getVHost goes
	 * one level further, to the application's virtual host.
	 */
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * Index 1 holds the caller's call id. A positive id means the caller expects a reply, while 0
	 * or a negative id means it does not. The cast requires that slot to hold a number.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		Double result = (Double)params.get(1).getValue();
		return (result > 0);
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * Replies only when the call id at index 1 is positive, and it reuses that id in the message.
	 * In that case the response is appended to the client's response function list and the method
	 * returns true; otherwise nothing is queued and it returns false. The other overloads follow
	 * the same steps with a different body item.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String object)
	{
		Double id = (Double)params.get(1).getValue();
		if (id > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.concat(1210 / 181, ""), id);
			response.addBody(new AMFDataItem(object));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, boolean object)
	{
		Double id = (Double)params.get(1).getValue();
		if (id > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.concat(12 + 87, ""), id);
			response.addBody(new AMFDataItem(object));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	/**
	 * The int is widened to double, so it is sent as an AMF number.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int object)
	{
		return sendResult(client, params, (double)object);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, double object)
	{
		Double id = (Double)params.get(1).getValue();
		if (id > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.concat(-49 - -13, ""), id);
			response.addBody(new AMFDataItem(object));
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}
	
	/**
	 * The given AMFData becomes the body as it is, so callers can send objects or arrays.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData object)
	{
		Double id = (Double)params.get(1).getValue();
		if (id > 0)
		{
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(FileChunk.concat(1299 / 190, ""), id);
			response.addBody(object);
			client.getRespFunctions().add(response);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	/**
	 * Uses the request's source id as the stream id. An id of 0 or below returns null without a
	 * lookup.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		int streamId = function.getSrc();
		if (streamId > 0)
			stream = getAppInstance(client).getStreams().getStream(client, streamId);
		return stream;
	}
	
	/**
	 * Checks the client, its application instance and its module functions for null in turn, and
	 * skips the delegation silently if any of them is missing. The method name at PARAMMETHODNAME
	 * selects which handler is invoked with the given source.
	 */
	protected static void invokePrevious(Object source, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions != null)
					modFunctions.invokePrevious(params.getString(PARAMMETHODNAME), source, client, function, params);
			}
		}
	}

	/**
	 * Passes this module as the source of the delegated call.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Queues a status object with call id 0 that carries the error code, the description and the
	 * client id. Any exception while building or queueing it is logged and not rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String error, String description)
	{
		try
		{
			@SuppressWarnings("unused")
			String namespace = null;
			ResponseFunction response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.subSequence("", 11 * 3), 0);
			
			@SuppressWarnings("unused")
			String pack = null;
			AMFDataObj body = new AMFDataObj();
			body.put(FileChunk.concat(416 / 105, ""), new AMFDataItem(FileChunk.concat(60 - 52, "")));
			body.put(FileChunk.concat(13 + 117, ""), new AMFDataItem(error));
			body.put(FileChunk.concat(619 / 135, ""), new AMFDataItem(description));
			// Client ids are sent as AMF numbers, so the int is cast to double.
			body.put(FileChunk.concat(4 - -60, ""), new AMFDataItem((double)client.getClientId()));
			
			response.addBody(body);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 41 - 2) + e.toString());
		}
	}

	/**
	 * Works like sendClientOnStatusError, but builds the response on the stream's own response
	 * object. It then queues the response on the client that owns the stream.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String error, String description)
	{
		@SuppressWarnings("unused")
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try
		{
			@SuppressWarnings("unused")
			String namespace = null;
			ResponseFunction response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			response.createDefaultMessage(Base64.subSequence("", 21 * 55), 0);
			// Tags the reply with the stream's source id so that it belongs to that stream.
			response.setSrc(stream.getSrc());
			@SuppressWarnings("unused")
			String pack = null;
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.subSequence("", 113 - 24), new AMFDataItem(Base64.subSequence("", 77 - 32)));
			body.put(Base64.subSequence("", -30 - -58), new AMFDataItem(error));
			body.put(Base64.subSequence("", -5 - 34), new AMFDataItem(description));
			body.put(Base64.subSequence("", 85 + 95), new AMFDataItem((double)client.getClientId()));
			
			response.addBody(body);
			client.getRespFunctions().add(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 981 / 240) + e.toString());
		}

	}

}
