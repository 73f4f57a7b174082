// Stand-in: the server's reentrant read-write lock, which the served backport-util-concurrent release does not hold;
// it hands on to backport's ReentrantReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
