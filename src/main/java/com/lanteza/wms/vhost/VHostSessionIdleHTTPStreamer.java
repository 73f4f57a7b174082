/*
 * For HTTP streaming sessions, reads the session-info attribute and its streamer adapter, and uses
 * the adapter's idle frequency as the period for raising MINA both-idle events on the session. A
 * missing vhost, session, session info or adapter makes the tick a no-op. The elapsed time is
 * measured from the last both-idle time alone, and lastIdle is only tested for being nonzero.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis)
	{
		try
		{
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			// A session without this attribute is skipped quietly, as is one whose info has no
			// adapter.
			RtmpSessionInfo mediaSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.concat(13 * 27, ""));
			if (mediaSessionInfo == null)
				return;

			IHTTPStreamerAdapter httpStreamerAdapter = mediaSessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter == null)
				return;

			long timeout = httpStreamerAdapter.getIdleFrequency();

			// test for read or write
			long lastIdle = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			long nextIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

			// Example: frequency 5000, last both-idle time 20000 and now 25000 give 5000 >= 5000,
			// so the event fires. Recent reads or writes do not hold it back, because nextIdle
			// leaves out getLastIoTime.
			if (timeout > 0 && lastIdle != 0 && (currentTimeMillis - nextIdle) >= timeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				// trigger Mina idle
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.concat(-55 - 37, "") + e.toString());
		}

	}

}
