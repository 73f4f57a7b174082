/*
 * Wraps another depacketizer and passes RTP packets to it in 16-bit sequence order.
 * handleRTPPacket queues each packet under lock, stamped with its arrival time. A daemon
 * PacketSender thread wakes every sendIntervalMs and, while the oldest queued packet is older than
 * sortDelayMs, hands packets on, starting from the sequence after the last one sent. Skipped
 * numbers are marked lost for lostDelayMs, and arrivals carrying those numbers are dropped. All
 * other calls are delegated, so setDePacketizer must come first, and init reads its settings from
 * the properties given to setProperties.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int sortDelayMs = 500;
	private int sendIntervalMs = 10;
	private int lostDelayMs = -1;
	private int maxLostPerGap = 30;
	private boolean logGaps = false;
	private String streamName = "";
	private boolean needStreamName = true;
	
	private PacketSender packetSender = null;
	private Object lock = new Object();
	/**
	 * Each queued packet sits in both collections: arrival order decides when something is due,
	 * and the sequence map decides which packet goes. Both are changed only under lock.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> pendingPacketsBySequence = new TreeMap<Integer, SortedRTPPacket>();
	/**
	 * Lost marks are held in insertion order for expiry and by sequence for lookup on arrival.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketsBySequence = new TreeMap<Integer, LostPacket>();
	
	private boolean firstWarning = true;
	
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequence = 0;
		long addedTime = 0;
		public LostPacket(int sequence, long addedTime)
		{
			super();
			this.sequence = sequence;
			this.addedTime = addedTime;
		}
	}
	
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Holds the next expected sequence, which is the last sent plus one, mod 65536, or -1
		 * before anything is sent.
		 */
		private int lastSequence = -1;
		
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		@Override
		public void run()
		{
			List<String> messages = new ArrayList<String>();
			List<SortedRTPPacket> sendPackets = new ArrayList<SortedRTPPacket>();
			while(true)
			{
				try
				{
					long currentTime = System.currentTimeMillis();
					long sendBeforeTime = currentTime - sortDelayMs;
					long lostBeforeTime = currentTime - lostDelayMs;
					
					synchronized(lock)
					{
						SortedMap<Integer, SortedRTPPacket> tailMap = null;
						
						// The view starts at the next expected number and falls back to the whole
						// map when nothing sits at or above it. Example: with 65535 expected and
						// only 2 queued, the tail is empty, so 2 is sent.
						if (lastSequence < 0)
							tailMap = pendingPacketsBySequence;
						else
						{
							tailMap = pendingPacketsBySequence.tailMap(lastSequence);
							if (tailMap.size() <= 0)
								tailMap = pendingPacketsBySequence;
						}
						
						if (lostPackets.size() > 0)
						{
							// Marks expire oldest first; once one expires, a late packet with that
							// number is queued again instead of dropped.
							while(lostPackets.size() > 0)
							{
								LostPacket lostPacket = lostPackets.peek();
								if (lostPacket.addedTime <= lostBeforeTime)
								{
									lostPackets.remove();
									lostPacketsBySequence.remove(new Integer(lostPacket.sequence));
								}
								else
									break;
							}
						}
						
						while(pendingPackets.size() > 0)
						{
							SortedRTPPacket sp = pendingPackets.peek();
							// Timing uses the oldest arrival, but the packet sent is the lowest
							// sequence in the view, which may be a different packet.
							if (sp.arrivalTime <= sendBeforeTime)
							{
								if (tailMap.size() <= 0)
									break;
								int firstKey = tailMap.firstKey();
								sp = tailMap.remove(firstKey);
								pendingPackets.remove(sp);

								sendPackets.add(sp);

								if (lastSequence < 0)
									lastSequence = sp.sequence;
								else if (lastSequence != sp.sequence)
								{
									if (logGaps)
										messages.add(FileChunk.concat(59 + 39, "") + streamName + "" + sp.track.getTrackId() + FileChunk.concat(-49 - 14, "") + lastSequence + Base64.subSequence("", 43 * 35) + sp.sequence);
									// mark the skipped sequence numbers as lost
									int nextSequence = lastSequence;
									int count = 0;
									while(true)
									{
										LostPacket lostPacket = new LostPacket(nextSequence, currentTime);
										lostPacketsBySequence.put(new Integer(nextSequence), lostPacket);
										lostPackets.add(lostPacket);
										nextSequence = (nextSequence + 1) % 65536;
										count++;
										if (nextSequence == sp.sequence || count > maxLostPerGap)
											break;
									}
								}
								
								// After a wrap to 0 the view is rebuilt from 0, so low numbers
								// after the wrap are taken next.
								lastSequence = (sp.sequence + 1) % 65536;
								if (lastSequence == 0)
									tailMap = pendingPacketsBySequence.tailMap(lastSequence);
							}
							else
								break;
						}
					}
					
					// Delivery happens outside the lock, so the wrapped depacketizer's work does
					// not block handleRTPPacket from queueing.
					if (sendPackets.size() > 0)
					{
						while (sendPackets.size() > 0)
						{
							SortedRTPPacket sp = sendPackets.remove(0);
							dePacketizer.handleRTPPacket(sp.address, sp.track, sp.buffer, sp.offset, sp.length);
						}
					}
					
					if (messages.size() > 0)
					{
						for(String msg : messages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(msg);
						messages.clear();
					}
					
					// quit is checked before and after the sleep, so the thread stops within about
					// one interval.
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					
					Thread.sleep(sendIntervalMs);
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 99 - 23) + streamName + FileChunk.concat(-50 - -36, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack t)
	{
		return dePacketizer.canHandle(t);
	}
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		// Values are copied here, but they only take effect when init reads them afterwards.
		this.properties.putAll(properties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
		
		sortDelayMs = properties.getPropertyInt(FileChunk.concat(328 / 61, ""), sortDelayMs);
		sendIntervalMs = properties.getPropertyInt(Base64.subSequence("", 90 - 21), sendIntervalMs);
		logGaps = properties.getPropertyBoolean(FileChunk.concat(41 - 24, ""), logGaps);
		
		// Lost marks default to three sort delays, for example 1500 ms for a 500 ms delay, unless
		// a property overrides it.
		lostDelayMs = sortDelayMs *3;
		lostDelayMs = properties.getPropertyInt(Base64.subSequence("", 101 + 73), lostDelayMs);
		maxLostPerGap = properties.getPropertyInt(FileChunk.concat(127 + 70, ""), maxLostPerGap);
		
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 59 * 9) + sortDelayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.concat(99 + 119, "") + sendIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 208 / 46) + logGaps);
	}

	@Override
	public void startup(RTPTrack t)
	{
		dePacketizer.startup(t);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	@Override
	public void shutdown(RTPTrack t)
	{
		dePacketizer.shutdown(t);
		// quit only sets a flag. Clearing the reference lets a later packet start a new sender
		// while the stream name is still unresolved.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sockAddress, RTPTrack t, byte[] buffer, int startOffset, int bufferLen)
	{
		dePacketizer.handleRTCPPacket(sockAddress, t, buffer, startOffset, bufferLen);
	}

	@Override
	public void handleRTPPacket(SocketAddress sockAddress, RTPTrack t, byte[] buffer, int startOffset, int bufferLen)
	{
		long arrivalTime = System.currentTimeMillis();
		
		// Packets whose first byte is 'G' skip sorting entirely and go straight through, with a
		// warning logged only once.
		if (buffer[startOffset] == 'G')
		{
			dePacketizer.handleRTPPacket(sockAddress, t, buffer, startOffset, bufferLen);
			
			if (firstWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 55 * 31) + streamName + "" + t.getTrackId() + Base64.subSequence("", 6 - 21));
				firstWarning = false;
			}
			return;
		}
		
		// The name lookup is retried on each packet until an application instance exists. The
		// sender thread is started from this block by the first queued packet.
		if (needStreamName)
		{
			RTPStream stream = t.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					needStreamName = false;
				}
			}
			
			if (packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.subSequence("", 126 + 14));
				packetSender.start();
			}
		}
		
		SortedRTPPacket sp = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int sequence = BufferUtils.byteArrayToInt(buffer, startOffset+2, 2);
		sp.sequence = sequence;
		sp.address = sockAddress;
		sp.track = t;
		// The buffer is stored by reference until the sender delivers it, so its contents must
		// stay unchanged until then.
		sp.buffer = buffer;
		sp.offset = startOffset;
		sp.length = bufferLen;
		sp.arrivalTime = arrivalTime;

		Integer sequenceInt = new Integer(sequence);
		
		synchronized(lock)
		{
			// packets already given up as lost are dropped
			LostPacket lostPacket = lostPacketsBySequence.remove(sequenceInt);
			if (lostPacket == null)
			{
				pendingPackets.add(sp);
				pendingPacketsBySequence.put(sequenceInt, sp);
			}
		}
	}
}
