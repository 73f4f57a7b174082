/*
 * On each idle tick, runs a net connection's idle work when its idle frequency has passed since
 * the session's last both-idle time. Then, whatever that check decides, it has the connection
 * check its ping timeout and last idle ping. The connection comes from a session attribute, and
 * any Exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.subSequence("", 686 / 144));
			if (netConnection.getIdleHandler() != null)
			{
				long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// There is no positive-timeout guard here, so a frequency of 0 or less passes on
				// every tick. Example: last idle 40000, frequency 10000 and now 50000 call doIdle.
				if ((currentTimeMillis - lastIdle) >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}
			// These checks run even when the connection has no idle handler.
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.concat(-16 + 82, "") + e.toString());
		}

	}

}
