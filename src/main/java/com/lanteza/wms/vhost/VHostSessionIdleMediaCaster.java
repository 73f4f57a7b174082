/*
 * Raises a MINA both-idle event on a media caster session once it has had no I/O and no idle event
 * for the caster's own idle timeout. The caster is read from a session attribute on every tick, so
 * each tick uses the timeout it reports at that moment.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			// If the attribute is absent, caster is null and the next call throws; the catch below
			// logs it and the tick ends.
			IMediaCaster caster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.subSequence("", 49 * 59));
			long timeout = caster.getIdleTimeout();

			// test for read or write
			long lastIdle = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// Example: idle timeout 60000, lastIdle 10000 and now 75000 give 65000 >= 60000, so
			// the event fires; a timeout of 0 never fires.
			if (timeout > 0 && lastIdle != 0 && (currentTimeMillis - lastIdle) >= timeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				// trigger Mina idle
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.subSequence("", 948 / 225) + e.toString());
		}
	}

}
