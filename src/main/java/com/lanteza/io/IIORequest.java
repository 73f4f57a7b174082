package com.lanteza.io;

// a request run by the IOScheduler; state 0 is idle, 1 pending, 2 in process
public interface IIORequest
{
	/**
	 * IORequest sets 2 when it starts running and goes back to 0 when it finishes, even after an
	 * exception.
	 */
	public int getState();

	public void setState(int state);
}
