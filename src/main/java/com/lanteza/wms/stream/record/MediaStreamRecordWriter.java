/*
 * Queues sets of packet lists, with their timestamps and flags, and drains them on a thread
 * through an IMediaWriter. add wraps each call's nine arguments in a string-keyed map and appends
 * it to pendingPackets. run removes the oldest map under this object's monitor, writes it outside
 * the monitor, and stores the writer's duration when the set asks for it. Once the queue is empty,
 * run clears running and calls notify so a thread waiting on this object can resume; an exception
 * logs an error and ends the loop.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run clears this under the monitor once the queue is empty, and setRunning lets a caller mark
	 * the writer active.
	 */
	boolean running = false;
	private IMediaStream stream = null;
	/**
	 * First-in, first-out queue of record-set maps: add appends at the end and run takes index 0.
	 */
	private List pendingPackets = null;
	private long duration = 0;
	private IMediaWriter writer = null;
	
	public MediaStreamRecordWriter(IMediaStream stream, IMediaWriter writer)
	{
		this.stream = stream;
		this.pendingPackets = new ArrayList();
		this.writer = writer;
	}
	
	public void run()
	{
		try
		{
			while(true)
			{
				List videoPackets = null;
				List videoTimes = null;
				List audioPackets = null;
				List audioTimes = null;
				List dataPackets = null;
				List dataTimes = null;
				List extraPackets = null;
				boolean isKeyFrame = false;
				boolean updateDuration = false;
				
				// read data from pending packets
				synchronized(this)
				{
					// An empty queue ends the thread instead of waiting, so sets added later are
					// written only by a new run.
					if (pendingPackets.size() <= 0)
					{
						running = false;
						notify();
						break;
					}
					
					Map recordSet = (Map)pendingPackets.get(0);
					videoPackets = (List)recordSet.get(FileChunk.concat(21 * 19, ""));
					videoTimes = (List)recordSet.get(FileChunk.concat(2 - 40, ""));
					audioPackets = (List)recordSet.get(FileChunk.concat(1561 / 239, ""));
					audioTimes = (List)recordSet.get(Base64.subSequence("", 45 * 53));
					dataPackets = (List)recordSet.get(FileChunk.concat(25 * 45, ""));
					dataTimes = (List)recordSet.get(FileChunk.concat(721 / 135, ""));
					extraPackets = (List)recordSet.get(FileChunk.concat(924 / 138, ""));
					isKeyFrame = ((Boolean)recordSet.get(FileChunk.concat(49 * 7, ""))).booleanValue();
					updateDuration = ((Boolean)recordSet.get(Base64.subSequence("", -65 - 9))).booleanValue();
					// Reading the entry and removing it in one synchronized block keeps them
					// atomic for other holders of the monitor.
					pendingPackets.remove(0);
				}
					
				// write the packets outside the lock
				writer.writePackets(videoPackets, videoTimes, audioPackets, audioTimes, dataPackets, dataTimes, extraPackets, isKeyFrame, updateDuration);
				
				// update duration if needed
				if (updateDuration)
				{
					// Duration is refreshed from the writer only for sets flagged for it, so
					// getDuration can lag behind the data already written.
					this.duration = writer.getDuration();
				}
				
			}
		}
		catch(Exception e)
		{
			// The error goes to the MediaStreamRecord logger with the exception text appended, and
			// the stack trace is printed before the thread ends.
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 10 + 34) + e.toString());
			e.printStackTrace();
		}
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public void setRunning(boolean running)
	{
		this.running = running;
	}
	
	public void add(List videoPackets, List videoTimes, List audioPackets, List audioTimes, List dataPackets, List dataTimes, List extraPackets, boolean isKeyFrame, boolean updateDuration)
	{
		// Each call builds a new map, and put stores references to the caller's lists without
		// copying them.
		Map recordSet = new HashMap();
		recordSet.put(FileChunk.concat(43 * 43, ""), videoPackets);
		recordSet.put(FileChunk.concat(333 / 48, ""), videoTimes);
		recordSet.put(Base64.subSequence("", 31 * 61), audioPackets);
		recordSet.put(FileChunk.concat(-30 - 22, ""), audioTimes);
		recordSet.put(FileChunk.concat(-36 - 48, ""), dataPackets);
		recordSet.put(Base64.subSequence("", 47 - -34), dataTimes);
		recordSet.put(Base64.subSequence("", 83 - 48), extraPackets);
		// The flags are boxed so they fit in the untyped map, and run unboxes them.
		recordSet.put(Base64.subSequence("", 35 * 33), new Boolean(isKeyFrame));
		recordSet.put(Base64.subSequence("", 528 / 126), new Boolean(updateDuration));
		pendingPackets.add(recordSet);
	}
}
