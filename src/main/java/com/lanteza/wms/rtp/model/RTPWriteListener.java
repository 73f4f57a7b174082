/*
 * Measures how each RTP response is written through Mina. getPendingTracker creates the tracker
 * that queued writes are charged to, until onResponseWriteStop detaches it. Each queued write's id
 * is mapped to that tracker, which gains its size and one packet count. Write progress reduces the
 * tracker's remaining size, and on completion its packet count drops; when that count reaches
 * zero, the completion time is set. All methods synchronize on the listener, and unhook drops
 * every reference.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener
	implements IWriteListener, IResponseListener
{
	// set to null on unhook()
	private RTPSession session = null;
	
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	public synchronized void unhook()
	{
		this.session = null;
		this.pendingTracker = null;
		this.lastTracker = null;
		this.trackersByWriteId.clear();
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no tracker is pending are not tracked.
		if (pendingTracker == null)
			return;
		
		int writeRequestSize = 0;

		boolean tracking = true;
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer)
		{
			ByteBuffer byteBuffer = (ByteBuffer)message;
			writeRequestSize = byteBuffer.limit();
		}
		else
		{
			// A message that is not a ByteBuffer is still tracked, with a size of 0.
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(329 / 64, ""));
		}
		
		if (tracking)
		{
			// increment the total size
			long currentSize = pendingTracker.incTotalSize(writeRequestSize);
			pendingTracker.incPacketCount();
		
			// the first packet of the response sets the send time
			if(currentSize == writeRequestSize)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}
			
			// The id mapping is what lets the progress and completion callbacks find this tracker
			// later.
			trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		// Requests with a negative write id are ignored.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			// reduce the response size
			tracker.decRemaingSize(writeSize);
			
			// Remembers the tracker of the most recent progress callback, for getLastTracker.
			lastTracker = tracker;
		}		
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		// Removing the mapping on completion keeps the map from growing with finished writes.
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			// decrement the packet count
			tracker.decPacketCount();

			// if all the packets for this response have been written then set the completion time
			if (tracker.getPacketCount() == 0)
			{
				// remove the remaining value if there is one
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{	
		// Ends attribution; the next getPendingTracker call creates a fresh tracker.
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Must be called before a response's writes are queued for them to be tracked.
	 */
	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		
		return pendingTracker;
	}
}
