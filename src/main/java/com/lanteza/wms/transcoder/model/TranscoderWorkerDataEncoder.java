/*
 * Queues pass-through data packets and onMetadata packets for one destination and sends them from
 * a pooled thread. Producers append frame holders under the session data lock and wake the worker
 * through runIfNeeded. run drains the queue in batches: plain packets go to the session packet
 * sorter when one exists, or straight to the destination publisher otherwise, and onMetadata goes
 * to the session destination. init must run first, because it resolves the destination, its
 * sort-adder sender and the shared lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;
	private ITranscoderWorkerSorterSender sortAdderWorker = null;
	
	public TranscoderWorkerDataEncoder()
	{
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
		// Replacing the lock after super.init makes this worker share the session data lock, so
		// queue updates and isRunning checks are serialized with other users of that lock.
		this.lock = sessionData.getLock();
		
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}
	
	public void addPassThroughOnMetadataPacket(AMFPacket dataPacket, long timecode, boolean isInit)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(dataPacket, timecode, isInit));
			runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket dataPacket)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(dataPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * onMetadata packets are dropped here; they reach the queue only through the two onMetadata
	 * methods.
	 */
	public void addPassThroughPacket(AMFPacket dataPacket)
	{
		if (FLVUtils.isOnMetadataPacket(dataPacket))
			return;
		
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(dataPacket));
			runIfNeeded();
		}
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			
			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}
	
	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isInit)
	{
		boolean outSendOnMetadata = false;
		
		try
		{
			sessionDestination.updateOnMetadata(onMetadataPacket, timecode, isInit);
			outSendOnMetadata = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(46, "") + destinationName + FileChunk.concat(57, "") + e.toString());
			e.printStackTrace();
		}
		
		return outSendOnMetadata;
	}
	
	/**
	 * Returns true once the packet is handed on, including when no publisher is set and the packet
	 * is skipped. Returns false only if an exception was thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket dataPacket)
	{
		boolean outSendOnMetadata = false;
		
		try
		{
			// send to sorter
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			
			// With a sorter, the packet is wrapped in a holder tagged as data, carrying its
			// absolute timecode and the sort-adder worker as sender, and is passed to the sorter
			// under this destination's name.
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker, IVHost.CONTENTTYPE_DATA, dataPacket.getAbsTimecode());
				holder.addFragment(dataPacket.getData(), 0, dataPacket.getSize());
				packetSorter.addDataPacket(destinationName, holder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					
					if (publisher != null)
					{
						publisher.addDataData(dataPacket.getData(), 0, dataPacket.getSize(), dataPacket.getAbsTimecode());
					}
				}
			}
			
			outSendOnMetadata = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(23, "") + destinationName + FileChunk.concat(5, "") + e.toString());
			e.printStackTrace();
		}
		
		return outSendOnMetadata;
	}

	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder pendingFrame = null;
				
				synchronized(lock)
				{
					boolean stopRunning = false;
					
					// This is the batch limit. cycleCount grows once per dequeued frame, so with
					// maxCycleCount 20 a pass sends 21 frames and then stops. runIfNeeded below
					// resubmits the worker if frames remain, which frees the pool thread between
					// batches.
					if (!active || cycleCount > maxCycleCount)
					{
						stopRunning = true;
					}
					else
					{
						if (pendingFrames.size() > 0)
						{
							pendingFrame = pendingFrames.remove(0);
							cycleCount++;
						}
						else
						{
							stopRunning = true;
						}
					}
					
					if (stopRunning)
					{
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder carries a plain packet, an onMetadata packet or both; each part that is
				// present is sent, and the destination's onMetadata update is pushed after every
				// frame.
				if (pendingFrame.packet != null)
				{
					sendPassThroughPacket(pendingFrame.packet);
				}
				
				if (pendingFrame.onMetadataPacket != null)
				{
					sendPassThroughOnMetadataPacket(pendingFrame.onMetadataPacket, pendingFrame.timecode, pendingFrame.isSetDataFrame);
				}
				
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception is logged and the loop continues with the next frame; the loop
				// exits only through the stop branch.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.concat(423, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
}
