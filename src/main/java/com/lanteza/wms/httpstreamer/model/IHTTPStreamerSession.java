package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

/**
 * One client's HTTP streaming session. It holds its vhost, application instance, adapter, request
 * details, stream, timing and logging values.
 */
public interface IHTTPStreamerSession
{
	public void lockRepeaterStreams(List<String> streamDomains, String streamName, String streamExt, String appendToStreamName);

	public ConnectionHolder getConnectionHolder();

	/**
	 * The object callers synchronize on for this session.
	 */
	public Object getLock();

	public String getSessionId();

	public void setSessionId(String sessionId);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	/**
	 * touch and isTimeout take the caller's current time in milliseconds, so the caller supplies
	 * the clock.
	 */
	public void touch(long curTimeMillis);

	public long getLastRequest();

	public boolean isTimeout(long curTimeMillis);

	public void setActive(boolean isActive);

	public boolean isActive();

	public void setThreadContext(IApplicationInstance appInstance);

	public void shutdown();

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public void setTimeoutSession(boolean timeoutSession);

	public int getSessionTimeout();

	public void setSessionTimeout(int sessionTimeout);

	public boolean isValidated();

	public boolean checkAndSetPlayLogged();

	public void addIOPerformance(IOPerformanceCounter ioPerformance);

	public void addIOPerformance2(IOPerformanceCounter ioPerformance);

	public IHTTPStreamerAdapter getHTTPStreamerAdapter();

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();

	public void setSessionType(int sessionType);

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);

	public String getIpAddress();

	public void setIpAddress(String ipAddress);

	public int getSessionProtocol();

	public void setSessionProtocol(int sessionProtocol);

	public void setServerIp(String serverIp);

	public int getServerPort();

	public void setServerPort(int serverPort);

	public String getUserAgent();

	public void setUserAgent(String userAgent);

	public String getUri();

	public void setUri(String uri);

	public String getReferrer();

	public void setReferrer(String referrer);

	public String getQueryStr();

	public void setQueryStr(String queryStr);

	public boolean isAcceptSession();

	public void setCookieStr(String cookieStr);

	public void extractHTTPRequestInfo(IHTTPRequest httpRequest);

	public void addUserHTTPHeaders(IHTTPResponse httpResponse);

	/**
	 * Stream name parts are stored and looked up by request URI through this call and
	 * putStreamNameParts.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String uri);

	public void putStreamNameParts(String uri, HTTPStreamerStreamNameParts parts);

	public long getStreamPosition();

	public void setStreamPosition(long position);

	public IOPerformanceCounter getIOPerformanceCounter();

	public void putFileInfo(String fileName, HTTPStreamerFileInfo fileInfo);

	public String getStreamName();

	public void setStreamName(String streamName);

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	/**
	 * Stream domain strings are added singly or as a list, and checked one at a time here.
	 */
	public boolean isValidStreamDomainStr(String domainStr);

	public void addStreamDomainStrs(List<String> streamDomains);

	public void addStreamDomainStr(String streamDomainStr);

	public ElapsedTimer getElapsedTime();

	public double getTimeRunningSeconds();

	public WMSProperties getProperties();

	public String getUserQueryStr();

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

	public DvrSessionInfo getDvrSessionInfo();

	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();

	public void setPlayDuration(long playDuration);

	/**
	 * isRedirectSession, the redirect code and the URL are read together. doSessionRedirect acts
	 * on the given response.
	 */
	public boolean isRedirectSession();

	public int getRedirectSessionCode();

	public String getRedirectSessionURL();

	public void doSessionRedirect(IHTTPResponse httpResponse);

	public void setHTTPOrigin(boolean httpOrigin);
	/**
	 * updateLoggingValues and clearLoggingValues work as a pair on the same logging values.
	 */
	public void updateLoggingValues();

	public void clearLoggingValues();
}
