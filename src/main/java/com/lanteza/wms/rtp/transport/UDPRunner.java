package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands received datagrams to their message handler on the executor, one at a time and in arrival order.
 */
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<Object[]> pending = new LinkedList<Object[]>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		// Without an executor the handler runs on the caller's thread, e.g. the receive thread.
		if (executor == null)
		{
			handler.handleMessage(remoteAddress, message);
			return;
		}
		synchronized(pending)
		{
			pending.add(new Object[]{remoteAddress, handler, message});
			// A run is already queued or running and will take this item, which keeps one item at
			// a time in arrival order.
			if (scheduled)
				return;
			scheduled = true;
		}
		executor.execute(this);
	}

	public void run()
	{
		while(true)
		{
			Object[] item = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					// Cleared under the same lock as the empty check, so an item added just after
					// is never left without a run.
					scheduled = false;
					return;
				}
				item = pending.removeFirst();
			}
			try
			{
				((IUDPMessageHandler)item[1]).handleMessage((SocketAddress)item[0], item[2]);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}
