/*
 * Delays incoming RTP packets in a map keyed by the value RTPSequence reports for each packet, and
 * hands them to the wrapped IRTPDePacketizer in key order after a fixed buffer delay.
 * handleRTPPacket converts each packet's RTP timestamp to milliseconds and queues it. On the first
 * packet it records a wall-clock/timecode anchor and starts a daemon PacketSender thread. That
 * thread wakes every sleepIntervalMs and releases each due packet at the head of the map. When a
 * packet drifts more than maxDriftMs plus bufferDelayMs it resets the anchor and drops far-off
 * packets. packetMap and the anchor fields are shared by the receiving thread and the sender;
 * other calls go straight to the wrapped depacketizer, which setDePacketizer must supply first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Sets the static offset that every instance adds to raw RTP timestamps before converting them
	 * to milliseconds, after printing the value to standard output.
	 */
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.subSequence("", 119-83) + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}

	private IRTPDePacketizer depacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender ps = null;
	/**
	 * Pending packets in ascending key order, guarded by synchronizing on the map itself; firstKey
	 * is always the next candidate to send.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Anchor pair, both -1 until the first packet; startTimecode plus elapsed wall-clock
	 * milliseconds gives the timecode expected to be due now.
	 */
	private long startTimeMillis = -1;
	private long startTimecode = -1;
	public static long debugTSOffset = 0;
	private int bufferDelayMs = 500;	//how much delayed from the absoluteTimecode mapped to System.currentTimeMillis()
	private int sleepIntervalMs = 10;	//how long to wait between each time received packets are sorted and processed
	private int maxDriftMs = 2000;		//how many milliseconds a packet's timecode may drift from absoluteBufferDelayedTimecode before buffer is reset; bufferDelayMs is added to this number.
	private boolean checkSequence = false;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Prefix for log messages, built once from the application instance context string and the
	 * stream name; contextPending stays true until both are available.
	 */
	private String contextStr = "";
	private boolean contextPending = true;
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	/**
	 * Returns the millisecond span between the lowest-keyed and highest-keyed packets, or -1 when
	 * empty; because keys follow sequence rather than time, the result can be negative if
	 * timestamps fall as sequence rises.
	 */
	public long getPacketMapDuration()
	{
		long dur = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstPacket = packetMap.get(packetMap.firstKey());
				PacketItem lastPacket = packetMap.get(packetMap.lastKey());
				
				dur = lastPacket.adjTimecode - firstPacket.adjTimecode;
			}
			
		}
		
		return dur;
	}
	
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// Must run before sequence.longValue() is read below, since both the map key and item.seq
		// come from it.
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long timecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		// For example, timestamp 180000 on a 90000 timescale with zero offset gives 2000 ms.
		long adjTimecode = Math.round(((double)(timecode + debugTSOffset)) * 1000 / rtpTrack.getTimescale()); 
	
		if (contextPending)
		{
			RTPStream stream = rtpTrack.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					contextStr = appInstance.getContextStr() + "" + stream.getStreamName();
					contextPending = false;
				}				
			
			}
		}
		
		// startTimeMillis is never set back to -1, so one instance starts at most one sender
		// thread.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			startTimecode = adjTimecode;
			ps = new PacketSender();
			ps.setDaemon(true);
			ps.setName(Base64.subSequence("", 21*15));
			ps.start();
		}
		
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddr;
		item.rtpTrack = rtpTrack;
		item.bytes = bytes;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = adjTimecode;
		item.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A repeated key replaces the packet already stored under it.
			packetMap.put(new Long(sequence.longValue()), item);
		}		
	}	

	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		depacketizer.init(rtpContext, item);
		// Tuning values come from the properties merged by setProperties, falling back to the
		// current defaults, so setProperties must run before init for overrides to apply.
		bufferDelayMs = properties.getPropertyInt(FileChunk.concat(1155, ""), bufferDelayMs);
		sleepIntervalMs = properties.getPropertyInt(FileChunk.concat(970/159, ""), sleepIntervalMs);
		maxDriftMs = properties.getPropertyInt(FileChunk.concat(215, ""), maxDriftMs);
		checkSequence = properties.getPropertyBoolean(FileChunk.concat(351/60, ""), checkSequence);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 37+121) + bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 273/75) + sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 8+4) + checkSequence);
	}	

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public void shutdown(RTPTrack track)
	{
		depacketizer.shutdown(track);
		// quit only sets a flag; the thread exits at its next check, after at most the current
		// packet or one sleep.
		if (ps!=null)
			ps.quit();
		ps = null;
	}

	public void startup(RTPTrack track)
	{
		depacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
	
	/**
	 * Snapshot of one packet's arguments plus its millisecond timecode and sequence value; the
	 * byte array is held by reference.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Last sequence value handed over while checkSequence is on, -1 before the first.
		 */
		private long lastSeq = -1;
		
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long now = System.currentTimeMillis();
					// Computed once per pass; an anchor at timecode 5000 ms with 300 ms elapsed
					// gives 5300.
					long absoluteBufferDelayedTimecode = startTimecode + (now - startTimeMillis);
					boolean quit = false;
					boolean driftError = false;
					String driftTrackId = null;
					while(true)
					{
						PacketItem item = null;
						synchronized (packetMap) 
						{
							if (packetMap.size() == 0)
								break;
							Long key = packetMap.firstKey();
							PacketItem nextItem = packetMap.get(key);
							//check drift of next item vs absoluteBufferDelayedTimecode
							long delta = Math.abs(nextItem.adjTimecode + bufferDelayMs - absoluteBufferDelayedTimecode);
							// With bufferDelayMs 500 and maxDriftMs 2000, a head packet at 1000 ms
							// against 5300 gives delta 3800, above 2500, so the anchor is moved to
							// that packet and the pass ends.
							if (delta > maxDriftMs + bufferDelayMs)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(203, "") + contextStr + "" + nextItem.rtpTrack.getTrackId() + FileChunk.concat(40 - -1, "") + delta);
								startTimeMillis = System.currentTimeMillis();
								startTimecode = nextItem.adjTimecode + bufferDelayMs;
								driftError = true;
								driftTrackId = nextItem.rtpTrack.getTrackId();
								quit = false;
								break;
							}
							// The head is released only when its timecode plus delay is strictly
							// behind the expected time; otherwise the pass stops, and later keys
							// wait even if they are due.
							if (nextItem.adjTimecode + bufferDelayMs < absoluteBufferDelayedTimecode)
							{
								item = nextItem;
								packetMap.remove(key);
							}
						}
						
						if (item == null)
							break;
						
						// The depacketizer runs under the stream's lock so it does not overlap
						// other work on the same stream.
						item.rtpTrack.getRTPStream().touch();
						synchronized(item.rtpTrack.getRTPStream().getStreamLock())
						{
							depacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
							
							if (checkSequence)
							{
								if (lastSeq != -1)
								{
									if (item.seq != (lastSeq + 1))
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 260-216) + contextStr + "" + item.rtpTrack.getTrackId() + Base64.subSequence("", 21*3) + lastSeq + Base64.subSequence("", 11*49) + item.seq );
									}
								}
								lastSeq = item.seq;
							}
						}
						// Checked after every packet so a large backlog does not delay shutdown.
						synchronized (this)
						{
							if (quitRequested)
							{
								quit = true;
								running = false;
								break;
							}
						}
					}
					if (quit)
						return;
					
					// Copies the keys under the lock and then drops every packet whose delta
					// against the new anchor reaches the limit; unlike the pass check above, this
					// uses >=.
					if (driftError)									// drain the buffer if there was a drift error
					{
						int removed = 0;
						List<Long> seqList = new ArrayList<Long>();
						synchronized (packetMap) 
						{
							seqList.addAll(packetMap.keySet());
						}	
						
						long calcTimecode = startTimecode + (now - startTimeMillis);
						
						for(Long seq : seqList)
						{
							PacketItem item = packetMap.get(seq);
							if (item == null)
								continue;
							//check drift of next item vs calcTimecode
							long delta = Math.abs(item.adjTimecode + bufferDelayMs - calcTimecode);
							if (delta >= maxDriftMs + bufferDelayMs)
							{
								synchronized (packetMap) 
								{
									packetMap.remove(seq);
									removed++;
								}	
							}
						}
						
						if (removed > 0)
						{
							int newSize = 0;
							int skipped = 0;
							synchronized (packetMap) 
							{
								newSize = packetMap.size();
							}	
							// Reports how many packets were dropped and how many remain.
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 126-120) + contextStr + "" + driftTrackId + FileChunk.concat(810/121, "") + removed + Base64.subSequence("", 111+112) + newSize);
						}
					}
					
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					// The quit flag is checked both before and after the sleep so shutdown is seen
					// within one interval.
					Thread.sleep(sleepIntervalMs);
					synchronized (this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e) 
				{
					// Any exception is logged and the outer loop starts a new pass, so the thread
					// keeps running until quit.
					WMSLoggerFactory.getLogger(null).error(FileChunk.concat(37*43, "") + contextStr + FileChunk.concat(35*49, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}
