/*
 * Runs I/O work on a fixed-size thread pool fed by an unbounded queue. init must be called before
 * any submission, since the executor is built there. execute marks a request pending (state 1)
 * before handing it to the pool. terminate shuts the pool down and clears the reference, after
 * which execute drops requests and the counters report zero.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler 
{
	public static final int DEFAULT_POOLSIZE = 20;
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue taskQueue = null;
	/**
	 * Shared by every thread this scheduler's factory creates, so each thread name gets a rising
	 * numeric suffix.
	 */
	private int threadCount = 0;
	
	public IOScheduler()
	{

	}

	@NoMBean
	public void init(int poolSize)
	{
		// Declared inside init so that it can update threadCount on the enclosing instance.
		class SimpleThreadFactory implements ThreadFactory 
		{
			public Thread newThread(Runnable r) 
			{
				Thread t = null;
				try
				{
					t = new Thread(r);
					t.setPriority(Thread.NORM_PRIORITY);
					// The pre-increment gives the first thread suffix 1, the second 2, and so on.
					t.setName(Base64.subSequence("", 427)+(++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.concat(-76, "") + e.toString());
				}
				
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence("", 51));
				
				return t;
			}
			
		}

		SimpleThreadFactory tfactory = new SimpleThreadFactory();
		taskQueue = new LinkedBlockingQueue();
		// Core and maximum are both poolSize and the queue is unbounded, so extra tasks wait in
		// the queue instead of adding threads beyond poolSize.
		executor = new ThreadPoolExecutor(poolSize, poolSize, 60, TimeUnit.SECONDS, taskQueue);
		
		executor.setThreadFactory(tfactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		if (executor != null)
		{
			// The state is set before submission, so code that checks the state sees the request
			// as pending before a worker picks it up.
			ioRequest.setState(1);	// pending
			executor.execute((Runnable)ioRequest);
		}
	}

	@NoMBean
	public void executeRaw(Runnable r)
	{
		executor.execute(r);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return this.executor;
	}
	
	public int getActiveCount()
	{
		int activeCount = 0;
		if (executor != null)
			activeCount = executor.getActiveCount();
		return activeCount;
	}
	
	public int getPoolSize()
	{
		int poolSize = 0;
		if (executor != null)
			poolSize = executor.getMaximumPoolSize();
		return poolSize;
	
	}
	
	public int getQueueSize()
	{
		int queueSize = 0;
		// Counts only tasks still waiting, not those already running.
		if (taskQueue != null)
			queueSize = taskQueue.size();
		return queueSize;
	}
}
