package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// processes a client's received RTMP data: its chunks into messages, then the messages
public class ClientWorker implements Runnable
{
	private IVHost vhost;
	private Client client;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	/**
	 * A failing request is logged and dropped, so the caller's loop carries on with the next one.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer records, int offset, int len)
	{
		try
		{
			List functions = new ArrayList();
			RequestProcessData.processNextRequest(vhost, client, records, offset, len, functions);
			client.touch();
			RequestProcessFunctions.processFunctions(vhost, client, functions);
			client.touch();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.processNextReq: " + e.toString());
		}
	}

	// works off the client's queued request data
	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			RequestData data;
			// The loop ends when running is cleared or no request data is queued; setRunning(true)
			// must come before run, or nothing is processed.
			while (isRunning() && (data = client.getNextRequestData()) != null)
				processNextReq(vhost, client, data.buffer, data.position, data.size);
		}
		finally
		{
			// Cleared even after an error, so isRunning and getThread show that no thread is
			// working.
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
