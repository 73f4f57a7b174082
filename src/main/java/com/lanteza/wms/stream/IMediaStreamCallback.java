package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of a named stream call (such as onStatus) registered on a stream.
 */
public interface IMediaStreamCallback
{
	/**
	 * params are the arguments the call carried, as AMF data.
	 */
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
