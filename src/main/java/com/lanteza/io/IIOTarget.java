package com.lanteza.io;

// what an IORequest runs on an IOScheduler thread
public interface IIOTarget
{
	/**
	 * An exception thrown here still lets IORequest reset its state to 0 and wake its waiters
	 * before the exception propagates.
	 */
	public void executeIORequest();
}
