package com.lanteza.io;

// runs its target's IO on a scheduler thread and wakes whoever waits on it when done
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target;
	/**
	 * Read and written only under the object's lock, so the scheduler thread and waiting threads
	 * see the same value.
	 */
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// Reset and notify happen under one lock, so a waiter that checks the state under the
			// same lock cannot miss the wake-up. notifyAll outside the lock would throw
			// IllegalMonitorStateException.
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
