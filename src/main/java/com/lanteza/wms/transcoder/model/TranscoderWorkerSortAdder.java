/*
 * Publishes sorted packets to one destination's publisher from a pooled thread. Holders queued
 * through addSorterPacket are drained in arrival order by run, which dispatches each by content
 * type to addAudio, addVideo or addData. Each of these starts a packet with the holder's fragment
 * count and timecode, then appends the fragments one by one. The queue and isRunning share the
 * session data lock set in init, while publishing holds the destination's own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	List<TranscoderPacketSorterHolder> holders = new ArrayList<TranscoderPacketSorterHolder>();
	
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination streamDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName = streamDestination.getName();
		
		sessionData = transcodingSession.getSessionData();
		
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		
		this.lock = sessionData.getLock();
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return holders.size() > 0;
		}
	}

	/**
	 * Appends under the shared lock without scheduling the worker.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized(lock)
		{
			holders.add(holder);
		}
	}

	public boolean addVideo(TranscoderPacketSorterHolder holder)
	{
		boolean outSendOnMetadata = false;
		
		try
		{
			// Holding the destination lock across the start call and all incremental adds keeps
			// one packet's fragments together against other writers that use that lock. A null
			// publisher skips the packet but still returns true, and an exception returns false.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragment : fragments)
					{
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());				
					}
				}
				
				outSendOnMetadata = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence("", 103) + destinationName + Base64.subSequence("", -4) + e.toString());
		}
		
		return outSendOnMetadata;
	}

	
	
	public boolean addAudio(TranscoderPacketSorterHolder holder)
	{
		boolean outSendOnMetadata = false;
		
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					publisher.startAudioData(holder.fragmentList.size(), holder.packetTimecode);
					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragment : fragments)
					{
						publisher.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());				
					}
				}
				
				outSendOnMetadata = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.concat(8, "") + destinationName + FileChunk.concat(33, "") + e.toString());
		}
		
		return outSendOnMetadata;
	}

	
	public boolean addData(TranscoderPacketSorterHolder holder)
	{
		boolean outSendOnMetadata = false;
		
		try
		{
			// Same pattern as addVideo and addAudio, except that true is set after the lock is
			// released and the stack trace is also printed.
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				
				if (publisher != null)
				{
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);
					List<IPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for (IPacketFragment fragment : fragments)
					{
						publisher.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());				
					}
				}
			}
			outSendOnMetadata = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.subSequence("", 5) + destinationName + FileChunk.concat(1325, "") + e.toString());
			e.printStackTrace();
		}
		
		return outSendOnMetadata;
	}
	

	public void run()
	{
		// This loop does not check active or maxCycleCount; it runs until the queue is empty. It
		// clears isRunning under the same lock as the emptiness check, so a later runIfNeeded sees
		// the worker as stopped.
		while(true)
		{
			TranscoderPacketSorterHolder holder = null;
			
			synchronized(lock)
			{
				if (holders.size() <= 0)
				{
					isRunning = false;
					break;
				}
				
				holder = holders.remove(0);
			}
			
			// Holders of any other packet type are dropped.
			switch (holder.packetType)
			{
				case IVHost.CONTENTTYPE_AUDIO:
					addAudio(holder);
					break;
				
				case IVHost.CONTENTTYPE_VIDEO:
					addVideo(holder);
					break;
					
				case IVHost.CONTENTTYPE_DATA:
					addData(holder);
					break;
			}
		}
	}
}
