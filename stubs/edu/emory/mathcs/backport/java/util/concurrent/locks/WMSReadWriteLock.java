// Stand-in: the server's read-write lock type, which the served backport-util-concurrent release does not hold;
// it is backport's ReadWriteLock under the name the code uses.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
