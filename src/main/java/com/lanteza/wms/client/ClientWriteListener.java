package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class ClientWriteListener
	implements IWriteListener, IResponseListener
{
	private Client client = null;
	
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackersByWriteId = new HashMap<Long, ClientResponseTracker>();
	private boolean active = false;
	
	public ClientWriteListener(Client client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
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
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn("ClientWriteListener.onQueWriteRequest: message is not a ByteBuffer");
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
			
			trackersByWriteId.put(new Long(WriteListenerFilter.getWriteId(writeRequest)), pendingTracker);
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			// reduce the response size
			tracker.decRemaingSize(writeSize);
			
			lastTracker = tracker;
		}		
	}
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = WriteListenerFilter.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		ClientResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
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
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		
		return pendingTracker;
	}
}
