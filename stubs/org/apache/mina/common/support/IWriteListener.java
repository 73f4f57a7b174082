// Stand-in: the write listener of the MINA build the server was made for; the served MINA 1.0.10 has no such hook.
// It is told when a write request is queued, written (with the bytes written) and completed.
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
