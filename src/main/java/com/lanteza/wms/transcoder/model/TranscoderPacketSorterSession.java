package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	
	/** The Constant TIMECODEMAPCOUNT. */
	public static final int TIMECODEMAPCOUNT = 500;
	
	/** The Constant DEFAULTBUFFERSIZE. */
	public static final int DEFAULTBUFFERSIZE = 750;
	
	/** The Constant DEFAULTFLUSHINTERVAL. */
	public static final int DEFAULTFLUSHINTERVAL = 75;

	/**
	 * The Class SorterItemHolder.
	 */
	class SorterItemHolder
	{
		
		/** The list holder. */
		SorterListHolder listHolder = null;
		
		/** The packet holder. */
		TranscoderPacketSorterHolder packetHolder = null;

		/**
		 * Instantiates a new sorter item holder.
		 *
		 * @param listHolder the list holder
		 * @param packetHolder the packet holder
		 */
		public SorterItemHolder(SorterListHolder listHolder,TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}

	/**
	 * The Class SorterListHolder.
	 */
	class SorterListHolder
	{
		
		/** The holders. */
		LinkedList<TranscoderPacketSorterHolder> holders = null;
		
		/** The stream. */
		SorterStream stream = null;
		
		/** The type. */
		int type = 0;

		/**
		 * Instantiates a new sorter list holder.
		 *
		 * @param stream the stream
		 * @param type the type
		 * @param holders the holders
		 */
		public SorterListHolder(SorterStream stream,int type,LinkedList<TranscoderPacketSorterHolder> holders)
		{
			this.stream = stream;
			this.type = type;
			this.holders = holders;
		}
	}

	/**
	 * The Class SorterStream.
	 */
	class SorterStream
	{
		
		/** The audio packets. */
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		
		/** The video packets. */
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		
		/** The data packets. */
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		
		/** The name. */
		String name = null;

		/**
		 * Instantiates a new sorter stream.
		 *
		 * @param name the name
		 */
		SorterStream(String name)
		{
			this.name = name;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#clone()
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream cloned = new SorterStream(name);
			
			if (audioPackets != null)
			{
				cloned.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloned.audioPackets.addAll(audioPackets);
			}
			if (videoPackets != null)
			{
				cloned.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloned.videoPackets.addAll(videoPackets);
			}
			if (dataPackets != null)
			{
				cloned.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				cloned.dataPackets.addAll(dataPackets);
			}
			
			return cloned;
		}
	}

	/**
	 * The Class SorterTimecodeMap.
	 */
	class SorterTimecodeMap
	{
		
		/** The timecodes. */
		List<Long> timecodes = new ArrayList<Long>();
		
		/** The timecode map. */
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long,Long>();
		
		/** The map lock. */
		Object mapLock = new Object();
		
		/** The logging. */
		boolean logging = false;

		/**
		 * Adds the timecode.
		 *
		 * @param timecode the timecode
		 */
		final void addTimecode(long timecode)
		{
			Long lkey = new Long(System.currentTimeMillis());
			Long lval = new Long(timecode);

			if (logging)
				System.out.println(Base64.subSequence("", 27-56)+lval.longValue()+FileChunk.concat(1103/181, "")+lkey.longValue());
			
			synchronized(mapLock)
			{
				timecodes.add(lval);
				timecodeMap.put(lval, lkey);
				
				while(timecodeMap.size()>timcodeMapCount)
				{
					Long oldkey = timecodes.remove(0);
					timecodeMap.remove(oldkey);
				}
			}
		}

		/**
		 * Find timecode.
		 *
		 * @param timecode the timecode
		 * @return the long
		 */
		final long findTimecode(long timecode)
		{
			Long retval = null;
			
			Long timecodeo = new Long(timecode);
			synchronized(mapLock)
			{
				retval = timecodeMap.get(timecodeo);
				if (retval == null && timecodeMap.size()>0)
				{
					// no exact match: use the submit time of the nearest packet timecode
					SortedMap<Long,Long> tail = timecodeMap.tailMap(timecodeo);
					SortedMap<Long,Long> head = timecodeMap.headMap(timecodeo);
					if (head.size() <= 0)
						retval = timecodeMap.get(tail.firstKey());
					else if (tail.size() <= 0)
						retval = timecodeMap.get(head.lastKey());
					else
					{
						Long tailkey = tail.firstKey();
						Long headkey = head.lastKey();
						if (Math.abs(timecode-tailkey.longValue()) < Math.abs(timecode-headkey.longValue()))
							retval = timecodeMap.get(tailkey);
						else
							retval = timecodeMap.get(headkey);
					}
				}
			}

			return retval != null ? retval.longValue() : -1;
		}
	}
	
	/** The sorter streams. */
	protected Map<String,SorterStream> sorterStreams = new HashMap<String,SorterStream>();
	
	/** The video timecode map. */
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	
	/** The audio timecode map. */
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	
	/** The data timecode map. */
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	
	/** The lock. */
	protected Object lock = new Object();
	
	/** The timcode map count. */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	
	/** The buffer size. */
	protected int bufferSize = DEFAULTBUFFERSIZE;
	
	/** The flush interval. */
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	
	/** The running. */
	protected boolean running = true;

	/** The sorter name. */
	protected String sorterName = null;
	
	/** The add index. */
	protected long addIndex = 0;
	
	/** The Transcoder session. */
	protected TranscoderSession transcoderSession = null;

	/**
	 * Instantiates a new transcoder packet sorter session.
	 *
	 * @param transcoderSession the Transcoder session
	 */
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession = transcoderSession;
		videoTimecodeMap.logging = false;
	}

	/**
	 * Shutdown.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	/**
	 * Adds the video submit timecode.
	 *
	 * @param timecode the timecode
	 */
	public void addVideoSubmitTimecode(long timecode)
	{
		videoTimecodeMap.addTimecode(timecode);
	}

	/**
	 * Adds the audio submit timecode.
	 *
	 * @param timecode the timecode
	 */
	public void addAudioSubmitTimecode(long timecode)
	{
		audioTimecodeMap.addTimecode(timecode);
	}

	/**
	 * Adds the data submit timecode.
	 *
	 * @param timecode the timecode
	 */
	public void addDataSubmitTimecode(long timecode)
	{
		dataTimecodeMap.addTimecode(timecode);
	}

	/**
	 * Adds the video packet.
	 *
	 * @param name the name
	 * @param packetHolder the packet holder
	 */
	public void addVideoPacket(String name,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = videoTimecodeMap.findTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
		synchronized (lock)
		{		
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}
			
			if (stream.videoPackets == null)
				stream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (stream.videoPackets.size() > 0)
			{
				TranscoderPacketSorterHolder prev = stream.videoPackets.get(stream.videoPackets.size()-1);
				if (packetHolder.submitTimecode < prev.submitTimecode)
					packetHolder.submitTimecode = prev.submitTimecode;
			}
			
			packetHolder.addIndex = addIndex;
			stream.videoPackets.add(packetHolder);
		}
	}

	/**
	 * Adds the audio packet.
	 *
	 * @param name the name
	 * @param packetHolder the packet holder
	 */
	public void addAudioPacket(String name,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = audioTimecodeMap.findTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;

		synchronized (lock)
		{		
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}

			if (stream.audioPackets == null)
				stream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();

			if (stream.audioPackets.size() > 0)
			{
				TranscoderPacketSorterHolder prev = stream.audioPackets.get(stream.audioPackets.size()-1);
				if (packetHolder.submitTimecode < prev.submitTimecode)
					packetHolder.submitTimecode = prev.submitTimecode;
			}
			
			packetHolder.addIndex = addIndex;
			stream.audioPackets.add(packetHolder);
		}
	}

	/**
	 * Adds the data packet.
	 *
	 * @param name the name
	 * @param packetHolder the packet holder
	 */
	public void addDataPacket(String name,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = dataTimecodeMap.findTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;

		synchronized (lock)
		{		
			SorterStream stream = sorterStreams.get(name);
			if (stream == null)
			{
				stream = new SorterStream(name);
				sorterStreams.put(name, stream);
			}

			if (stream.dataPackets == null)
				stream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (stream.dataPackets.size() > 0)
			{
				TranscoderPacketSorterHolder prev = stream.dataPackets.get(stream.dataPackets.size()-1);
				if (packetHolder.submitTimecode < prev.submitTimecode)
					packetHolder.submitTimecode = prev.submitTimecode;
			}
			
			packetHolder.addIndex = addIndex;
			stream.dataPackets.add(packetHolder);
		}
	}

	/**
	 * Gets the timcode map count.
	 *
	 * @return the timcode map count
	 */
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	/**
	 * Sets the timcode map count.
	 *
	 * @param timcodeMapCount the new timcode map count
	 */
	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	/**
	 * Gets the buffer size.
	 *
	 * @return the buffer size
	 */
	public int getBufferSize()
	{
		return bufferSize;
	}

	/**
	 * Sets the buffer size.
	 *
	 * @param bufferSize the new buffer size
	 */
	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	/**
	 * Gets the flush interval.
	 *
	 * @return the flush interval
	 */
	public int getFlushInterval()
	{
		return flushInterval;
	}

	/**
	 * Sets the flush interval.
	 *
	 * @param flushInterval the new flush interval
	 */
	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	/**
	 * Gets the sorter name.
	 *
	 * @return the sorter name
	 */
	public String getSorterName()
	{
		return sorterName;
	}

	/**
	 * Sets the sorter name.
	 *
	 * @param sorterName the new sorter name
	 */
	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * Flush.
	 */
	public void flush()
	{
		LinkedList<SorterItemHolder> sendList = new LinkedList<SorterItemHolder>();
		
		long flushTime = System.currentTimeMillis() - bufferSize;
		
		long streamTime = -1;
		LinkedList<SorterListHolder> streamList = new LinkedList<SorterListHolder>();

		synchronized(lock)
		{
			Collection<SorterStream> streams = sorterStreams.values();
			for(SorterStream stream : streams)
			{
				// packet types: 18 data, 8 audio, 9 video
				if (stream.dataPackets != null)
					streamList.add(new SorterListHolder(stream, IVHost.CONTENTTYPE_DATA, stream.dataPackets));
				if (stream.audioPackets != null)
					streamList.add(new SorterListHolder(stream, IVHost.CONTENTTYPE_AUDIO, stream.audioPackets));
				if (stream.videoPackets != null)
					streamList.add(new SorterListHolder(stream, IVHost.CONTENTTYPE_VIDEO, stream.videoPackets));
			}
			long ai = addIndex;
			addIndex++;
		}

		if (streamList.size() <= 0)
			return;
		
		LinkedList<SorterListHolder> itemList = new LinkedList<SorterListHolder>();
		
		// find sorted packets
		while(true)
		{
			boolean isFlushPend = false;
			synchronized(lock)
			{
				for(SorterListHolder listHolder : streamList)
				{
					if (listHolder.holders.size() > 0)
					{
						TranscoderPacketSorterHolder item = listHolder.holders.peek();
						
						if (item.submitTimecode < flushTime)
						{
							isFlushPend = true;
							break;
						}
					}
				}
			}
			
			if (!isFlushPend)
				break;
			
			streamTime = -1;
			itemList.clear();
			
			synchronized(lock)
			{
				for(SorterListHolder listHolder : streamList)
				{
					if (listHolder.holders.size() > 0)
					{
						TranscoderPacketSorterHolder item = listHolder.holders.peek();
					
						if (streamTime < 0 || item.packetTimecode < streamTime)
						{
							streamTime = item.packetTimecode;
							itemList.clear();
						}
						
						if (item.packetTimecode == streamTime)
							itemList.add(listHolder);
					}
				}
			}
			
			if (itemList.size() <= 0)
				break;
			
			synchronized(lock)
			{
				for(SorterListHolder listHolder : itemList)
				{
					TranscoderPacketSorterHolder item = listHolder.holders.remove();
					sendList.add(new SorterItemHolder(listHolder,item));
				}
				itemList.clear();
			}
			
		}
		
		// send packets
		if (sendList.size() > 0)
		{
			for(SorterItemHolder item : sendList)
			{
				item.packetHolder.send();
			}

			for(TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers())
				worker.runIfNeeded();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run()
	{
		while(true)
		{
			try{flush();}catch(Exception e){WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(FileChunk.concat(-47-30, "")+sorterName+Base64.subSequence("", 87-62)+e.toString());}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}
			
			try{Thread currentThread = Thread.currentThread();Thread.sleep(flushInterval);}catch(Exception e){}
			
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}



}
