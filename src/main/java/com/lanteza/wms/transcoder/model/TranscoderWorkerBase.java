/*
 * Shared scheduling for transcoder workers that run on the virtual host's handler thread pool.
 * Producers add work under the lock and call runIfNeeded, which submits the worker only when it is
 * not already running and the subclass reports waiting work. Because isRunning is set under the
 * lock, at most one pass of run per worker is queued or executing at a time. init must be called
 * before use, and subclasses may swap the lock for a session lock after calling it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.vhost.ThreadPool;

public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected boolean isRunning = false;
	protected Object lock = new Object();					// same as session object
	protected ThreadPool threadPool = null;
	protected int maxCycleCount = 20;
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;		// native interface
	protected long nativeObj = 0;
	
	protected boolean active = true;
	protected long frameCount = 0;
	
	protected abstract boolean isWorkWaiting();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		transcodingSession = liveStreamTranscoder.getTranscodingSession();
		nativeSession = transcodingSession.getNativeSession();
		nativeObj = transcodingSession.getNativeObj();
	}
	
	public void doNativeLogging()
	{
		if (transcodingSession != null)
			transcodingSession.doNativeLogging();
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}
	
	/**
	 * Checking and setting isRunning under one lock stops two producers from both submitting the
	 * worker. In the subclasses shown, isWorkWaiting returns false for an inactive worker, so
	 * nothing is scheduled after deactivate.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (isRunning != true && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	public void setThreadPool(ThreadPool threadPool)
	{
		this.threadPool = threadPool;
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}
	
	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			this.active = active;
		}
	}
	
	/**
	 * Clears active and reports whether a run pass was still marked running, so the caller can
	 * tell whether work may still be in flight.
	 */
	public boolean deactivate()
	{
		boolean tmpIsRunning = false;
		
		synchronized(lock)
		{
			active = false;
			tmpIsRunning = this.isRunning;
		}
		
		return tmpIsRunning;
	}
	
	/**
	 * This is a post-increment, so it returns the count before it was raised; the first call
	 * returns 0.
	 */
	public long incFrameCount()
	{
		long tmpFrameCount;
		
		synchronized(lock)
		{
			tmpFrameCount = frameCount++;
		}
		
		return tmpFrameCount;
	}
	
	public long getFrameCount()
	{
		synchronized(lock)
		{
			return frameCount;
		}
	}
	
	public void setFrameCount(long frameCount)
	{
		synchronized(lock)
		{
			this.frameCount = frameCount;
		}
	}
	
	/**
	 * True once any frame has been counted.
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			return frameCount > 0;
		}
	}
}
