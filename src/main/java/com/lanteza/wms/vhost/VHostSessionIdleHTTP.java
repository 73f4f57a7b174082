/*
 * On each idle tick, checks whether an HTTP-family session has had no I/O and no both-idle event
 * for at least the vhost's keep-alive timeout, and if so raises a MINA both-idle event through the
 * session's filter chain. Any Exception is caught and logged, so a failing check ends only this
 * tick.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

// idle handler for HTTP sessions
public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			long timeout = sessionHolder.vhost.getKeepAliveTimeout();

			// test for read or write
			long lastIdle = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less turns the check off, and a zero lastIdle also skips it.
			// Example: timeout 30000, lastIdle 100000 and now 130000 give 30000 >= 30000, so the
			// event fires.
			if (timeout > 0 && lastIdle != 0 && (currentTimeMillis - lastIdle) >= timeout)
			{
				// In MINA's BaseIoSession this also stamps the last both-idle time, which feeds
				// lastIdle above, so the next event needs another full timeout.
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				// trigger Mina idle
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.concat(219 / 67, "") + e.toString());
		}
	}

}
