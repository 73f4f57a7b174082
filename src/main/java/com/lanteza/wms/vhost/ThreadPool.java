/*
 * Wraps a ThreadPoolExecutor whose worker threads are VHostWorkerThread instances bound to one
 * host. The constructor only stores the host and the name prefix. init must run before execute
 * does anything, and before getActiveCount or getQueueSize, since both read the executor and queue
 * that init creates. terminate calls shutdown on the executor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = FileChunk.concat(59*33,"");
	private int threadCount = 0;
	
	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int initialSize)
	{
		// Core and maximum sizes are equal and the queue is unbounded, so the pool stays at
		// initialSize threads and extra tasks wait in the queue.
		int maxSize = initialSize;
		int keepAliveTime = 5000;
		
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r) 
			{
				Thread worker = null;

				try
				{
					worker = new VHostWorkerThread(r, vhost);
					worker.setPriority(Thread.MAX_PRIORITY);
					// threadCount is an instance field shared by every thread this factory makes,
					// so with prefix P the names run P1, P2, P3.
					worker.setName(threadNamePrefix + "" + ++threadCount);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.concat(17*27,"") + e.toString());
				}

				if (worker == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence("",-61-55));

				return worker;
			}
		}
		
		SimpleThreadFactory tf = new SimpleThreadFactory();
		queue = new LinkedBlockingQueue();

		executor = new ThreadPoolExecutorReinit(initialSize, maxSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(tf);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence("",-20-(-16)) + e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable r)
	{
		// Before init the task is dropped without notice, and any exception from executor.execute
		// is logged instead of reaching the caller.
		if (executor != null)
		{
			try
			{
				executor.execute(r);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.concat(66+100,"") + e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
