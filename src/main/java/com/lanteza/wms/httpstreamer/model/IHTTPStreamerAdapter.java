package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

/**
 * An HTTP streaming adapter, bound to a vhost and configured through its properties.
 */
public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();

	public void setProperties(WMSProperties wmsProperties);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public void init();

	public String getAdapterName();

	public boolean isLive(IApplicationInstance appInstance);

	public boolean isRepeater(IApplicationInstance appInstance);

	/**
	 * Whether this adapter serves the given stream name.
	 */
	public boolean canHandle(String streamName);

	public int getIdleFrequency();

	/**
	 * Looks up the streaming context for one application, instance and streamer name on a vhost.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName);

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String httpStreamerName, boolean loadApp);

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	public void setThreadContext(IApplicationInstance appInstance);

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	/**
	 * Handles one request on the given MINA IoSession and writes into response.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
