/*
 * Raises MINA both-idle events on RTSP sessions, and on sessions tunnelled over HTTP GET. The
 * period is the idle frequency of the session's RTP session if that is positive, and the vhost's
 * RTP idle frequency otherwise. The per-session value is looked up through the session-info
 * attribute, its RTSP session id and the vhost's RTP session registry, and the first non-negative
 * result is cached in sessionIdleTimeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not resolved yet; once set to a non-negative value, the lookup below stops for
	 * good.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			if(sessionHolder.vhost == null)
				return;
			
			// The lookup is retried on every tick until the RTP session exists and reports a
			// frequency, because each null along the chain leaves the field at -1.
			if(sessionIdleTimeout < 0)
			{
				RtmpSessionInfo rtpSessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(FileChunk.concat(45 - 43, ""));
				if(rtpSessionInfo != null)
				{
					String rtspSessionId = rtpSessionInfo.getRTSPSessionId();
					if(rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if(rtpSession != null)
						{
							int sessionTimeout = rtpSession.getIdleFrequency();
							// A zero is cached as well. That ends further lookups but keeps the
							// vhost frequency, because only a positive value overrides it below.
							if(sessionTimeout >= 0)
							{
								sessionIdleTimeout = sessionTimeout;
							}
						}
					}
				}
			}
			
			long timeout = sessionHolder.vhost.getRTPIdleFrequency();
			// Example: vhost frequency 90000 and a cached 30000 give a timeout of 30000; a cached
			// 0 or -1 keeps 90000.
			if(sessionIdleTimeout > 0)
			{
				timeout = sessionIdleTimeout;
			}
			
			// test for read or write
			long lastIdle = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	
			// Example: timeout 30000, lastIdle 500000 and now 530000 give 30000 >= 30000, so the
			// count rises and the event fires.
			if(timeout > 0 && lastIdle != 0 && (currentTimeMillis - lastIdle) >= timeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				// trigger Mina idle
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.subSequence("", 53 * 47) + e.toString());
		}
	}

}
