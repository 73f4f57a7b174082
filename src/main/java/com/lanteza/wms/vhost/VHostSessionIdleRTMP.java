/*
 * For RTMP sessions, calls the client's doIdle directly, instead of firing a MINA event, once the
 * client's idle frequency has passed since the session's last I/O or both-idle time.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

// idle handler for RTMP sessions
public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			long timeout = sessionHolder.client.getIdleFrequency();

			// test for read or write
			long lastIdle = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// Example: frequency 2000, last I/O 8000, last both-idle 7000 and now 10000 give
			// lastIdle 8000 and 2000 >= 2000, so doIdle runs.
			if (timeout > 0 && lastIdle != 0 && (currentTimeMillis - lastIdle) >= timeout)
			{
				sessionHolder.client.doIdle();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.subSequence("", 226 / 42) + e.toString());
		}
	}

}
