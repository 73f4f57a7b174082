/*
 * Manages RTP sessions that clients ask for by remote call. setupRTPChannel closes any session
 * already held under the caller's key. It then builds a new session from an info object, writes
 * the session id, port numbers and response status back into that object, and returns it to the
 * client. Three maps link each caller-chosen key to the server session id and to the owning client
 * id, so teardown, client disconnect and application stop can all find and close sessions. It also
 * starts and stops a separate multicast listener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Maps the caller's key to the server session id; a key's presence here is the test for an
	 * open session.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client id, so a later setup by the same client replaces the earlier key
	 * and onDisconnect closes only that latest session.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	/**
	 * Reverse of keysByClientId, so closeSession can find and remove the client entry starting
	 * from the key alone.
	 */
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();

	/**
	 * Guards all three maps; closeSession and createSession take it again while callers already
	 * hold it, which works because Java monitors are re-entrant.
	 */
	Object lock = new Object();

	public void onAppStart(IApplicationInstance appInstance) 
	{
    	WMSLogger logger = getLogger();
    	logger.info(FileChunk.concat(43 * 27, ""));

    	// closeSession reaches the session registry through this instance's virtual host, so it
    	// must be set before any session is closed.
    	this.appInstance = appInstance;
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
    	WMSLogger logger = getLogger();
    	logger.info(FileChunk.concat(-37 - -63, ""));

		// The listener is stopped and dropped before sessions are closed; quit closes its socket
		// so a blocked receive ends.
		if (this.sapListener != null)
			this.sapListener.quit();
		
		this.sapListener = null;
		
		synchronized(lock)
		{
			// iterate over a copy: closeSession removes entries from the map
			for (String rtpSessionKey : new ArrayList<String>(sessionIdsByKey.keySet()))
				closeSession(rtpSessionKey);
			
			this.sessionIdsByKey.clear();
		}
	}
	
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params) 
	{
    	// Only one listener runs at a time; a second call just logs. Daemon mode keeps it from
    	// holding the JVM open.
    	if (this.sapListener == null)
    	{
    		this.sapListener = new RTPSAPListener();
    		this.sapListener.setDaemon(true);
    		this.sapListener.start();
    	}
    	else
    	{
        	WMSLogger logger = getLogger();
        	logger.info(FileChunk.concat(17 * 35, ""));
    	}
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params) 
	{
		if (this.sapListener != null)
			this.sapListener.quit();
		
		// Dropping the reference lets a later startSAPListener create a fresh thread.
		this.sapListener = null;
	}
	
	public void onDisconnect(IClient client) 
	{
		synchronized(lock)
		{
			Integer rtpClientId = new Integer(client.getClientId());
			// A client that never set up a channel has no entry and is ignored.
			if (keysByClientId.containsKey(rtpClientId))
			{
				String rtpSessionKey = keysByClientId.get(rtpClientId);
				closeSession(rtpSessionKey);
			}
		}
	}

	/**
	 * Removes the key from all three maps first, so the mappings are gone even if a later step
	 * throws. Then it notifies destroy listeners (only when the session is found), removes the id
	 * from the registry and shuts the session down. A key with no session id just logs a warning,
	 * and exceptions are logged and swallowed.
	 */
	private final void closeSession(String rtpSessionKey)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
	    	try	
	    	{
	    		String sessionId = sessionIdsByKey.remove(rtpSessionKey);
	    		Integer rtpClientId = this.clientIdsByKey.remove(rtpSessionKey);
	    		if (rtpClientId != null)
	    			keysByClientId.remove(rtpClientId);
	    		
	    		if (sessionId == null)
					logger.warn(Base64.subSequence("", 47 + 46)+rtpSessionKey);
	    		else
				{
					RTPSessions sessions = this.appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = sessions.getSession(sessionId);

					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(), session);
					// Runs even when the session lookup failed, so a stale id is removed from the
					// registry too.
					sessions.removeSession(sessionId);
					
					if (session == null)
					{
	    				logger.warn(FileChunk.concat(-29 - 55, "")+rtpSessionKey+Base64.subSequence("", 1306 / 207)+sessionId);
					}
					else
					{
						logger.info(FileChunk.concat(41 * 23, "")+rtpSessionKey+FileChunk.concat(-22 - -55, "")+sessionId);
						session.shutdown(status);
					}
				}
			}
	    	catch (Exception e)
	    	{
	    		logger.error(FileChunk.concat(-65 - 58, "")+e.toString());
	    		e.printStackTrace();
	    	}
		}
	}

	/**
	 * Registers a new session under the next id, then decodes the stream from the info object's
	 * URL and stream description. It names the stream, announces it, sets up and plays each listed
	 * track, and records. The maps are filled only after every step succeeds; on an exception the
	 * error is logged and no map entry is made for the key.
	 */
	@SuppressWarnings("unchecked")
	private final void createSession(IClient client, String rtpSessionKey, AMFDataObj rtpSessionInfo)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
	    	try	
	    	{
		    	RTPContext rtpContext = client.getVHost().getRTPContext();
		    	RTPSessions rtpSessions = rtpContext.getSessions();
				String sessionId = rtpSessions.getNextSessionId(); 
				RTPSession session = new RTPSession(sessionId);
				rtpSessions.addSession(session);
				rtpSessionInfo.put(FileChunk.concat(728 / 144, ""), sessionId);
				
				String rtspUrl = rtpSessionInfo.getString(FileChunk.concat(3 * 19, ""));
				RTPUrl rtpUrl = new RTPUrl(rtspUrl);

				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), rtpSessionInfo.getString(FileChunk.concat(15 - -6, "")));
				rtpStream.setMode(2);
				session.addRTSPStream(rtpStream);
				
				// A host given in the decoded stream info wins over the URL's host.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());

				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
				
				String streamQueryStr = rtpUrl.getQueryStr();
				// Splits the URL stream name into a base name and an extension.
				String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.subSequence("", 641 / 191));
				String streamName = streamNameAndExt[0];
				String streamExt = streamNameAndExt[1];
				
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				
				rtpSessions.notifySessionCreate(client.getAppInstance(), session);

				RTPRequestStatus status = new RTPRequestStatus();
				rtpStream.announce(status);

				if (rtpSessionInfo.containsKey(FileChunk.concat(19 * 25, "")))
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(rtpSessionInfo.getString(FileChunk.concat(39 - 11, ""))));
				
				if (rtpSessionInfo.containsKey(FileChunk.concat(17 * 51, "")))
				{
					AMFDataMixedArray tracksObj = (AMFDataMixedArray)rtpSessionInfo.get(Base64.subSequence("", 847 / 128));
					List<String> trackKeys = tracksObj.getKeys();
					// Tracks named in the info object but absent from the stream are skipped; the
					// stream itself is created once, on the first known track.
					for(String trackName : trackKeys)
					{
						AMFDataObj trackObj = tracksObj.getObject(trackName);
						
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack != null)
						{
							if(rtpStream.streamExists() == false)
								rtpStream.createStream(status);
						}
						else
							continue;
						
						if (trackObj.containsKey(FileChunk.concat(61 * 33, "")))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.subSequence("", 13 - -17))));

						if (trackObj.containsKey(Base64.subSequence("", 1018 / 161)))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(FileChunk.concat(32 - -13, ""))));

						String transport = null;
						// An explicit transport string is passed to setup instead of acquiring
						// local UDP ports.
						if (trackObj.containsKey(FileChunk.concat(111 / 36, "")))
						{
							transport = trackObj.getString(Base64.subSequence("", 897 / 175));
						}
						else
						{		
							int rtpPortNum = -1;
							if (trackObj.containsKey(Base64.subSequence("", 124 + 12)))
								rtpPortNum = trackObj.getInt(FileChunk.concat(13 * 61, ""));
							
							// A requested port is tried first; a negative result falls back to any
							// free pair. RTCP always takes the next port, so if acquireUDPPortPair
							// returns 5000, RTP is 5000 and RTCP is 5001.
							if (rtpPortNum >= 0)
								rtpPortNum = rtpContext.acquireUDPPortPair(rtpPortNum);
							
							if (rtpPortNum < 0)
								rtpPortNum = rtpContext.acquireUDPPortPair();
								
							rtpTrack.setRTPInPortNum(rtpPortNum);
							rtpTrack.setRTCPInPortNum(rtpPortNum+1);
						}
						
						rtpTrack.setup(status, transport);
						rtpTrack.play(status, false);						

						// Writes the ports actually used back into the track object, so the reply
						// tells the client where to send.
						trackObj.put(FileChunk.concat(30 + 49, ""), rtpTrack.getRTPInPortNum());
						trackObj.put(FileChunk.concat(11 * 3, ""), rtpTrack.getRTCPInPortNum());
					}
				}
										
				rtpStream.record(status);
				
				// The response code and message reflect the status object shared by every step
				// above.
				rtpSessionInfo.put(Base64.subSequence("", 33 * 5), status.getResponseCode());
				rtpSessionInfo.put(Base64.subSequence("", 5 * 35), status.getResponseMessage());
				logger.info(FileChunk.concat(364 / 79, "")+rtpSessionKey+Base64.subSequence("", 12 - 13)+sessionId);
				
				Integer rtpClientId = new Integer(client.getClientId());
				sessionIdsByKey.put(rtpSessionKey, sessionId);
				keysByClientId.put(rtpClientId, rtpSessionKey);
				clientIdsByKey.put(rtpSessionKey, rtpClientId);
	    	}
	    	catch (Exception e)
	    	{
	    		logger.error(FileChunk.concat(-66 - -63, "")+e.toString());
	    		e.printStackTrace();
	    	}
		}
	}
	
	/**
	 * Parameter 3 is the session key and parameter 4 the info object. Close and create run under
	 * one lock so no other call sees the key half-replaced. The info object is sent back even when
	 * createSession failed and only logged.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params) 
	{
		String rtpSessionKey = params.getString(3);
		AMFDataObj rtpSessionInfo = params.getObject(4);
		
		getLogger();
		
		synchronized(lock)
		{
    		if (sessionIdsByKey.containsKey(rtpSessionKey))
    			closeSession(rtpSessionKey);
			
    		createSession(client, rtpSessionKey, rtpSessionInfo);
		}
		
		sendResult(client, params, rtpSessionInfo);
	}
	
	/**
	 * Unknown keys are ignored and no reply is sent.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params) 
	{
		String rtpSessionKey = params.getString(3);
		
		getLogger();
		
		synchronized(lock)
		{
			if (sessionIdsByKey.containsKey(rtpSessionKey))
				closeSession(rtpSessionKey);
		}
	}
}
