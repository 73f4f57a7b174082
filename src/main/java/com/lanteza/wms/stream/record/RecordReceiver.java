/*
 * Collects incoming audio, video and data messages, which may arrive in pieces, into whole
 * packets. It queues each packet with its time delta and hands the queues, in chunks of at least
 * five seconds, to a MediaStreamRecordWriter that runs on a single-thread executor. The add*Data
 * methods fill a ByteBuffer per kind until it reaches the declared total length. The finish*
 * methods then compute the delta and call writePackets, which decides when a chunk boundary has
 * been passed and swaps the pending lists out. publish hands over whatever remains, waits for the
 * writer, takes its duration and resets per-recording state; chunks are flushed only after
 * startPublishing has set publishing to true.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Lower bound in milliseconds for a chunk; writePackets uses the larger of this and the
	 * stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;	// break up media into 5s chunks
	
	IMediaStream mediaStream = null;
	
	/**
	 * Partially assembled message per kind; null between messages and allocated at the declared
	 * total length when the first piece arrives.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Packets and time lists are parallel: index i of audioTimes is the delta for index i of
	 * audioPackets, and writePackets relies on that pairing when it splits them.
	 */
	private List audioPackets = new ArrayList();			// audio packet data
	private List videoPackets = new ArrayList();			// video packet data
	private List dataPackets = new ArrayList();			// data packet data

	private List audioTimes = new ArrayList();			// audio packet time deltas
	private List videoTimes = new ArrayList();			// video packet time deltas
	private List dataTimes = new ArrayList();			// data packet time deltas
	private List dataTypes = new ArrayList();			// data packet types
	
	/**
	 * Timecode of the previous completed packet of each kind, or -1 before the first one; the
	 * finish methods use it to turn absolute timecodes into deltas.
	 */
	private long lastAudioTime = -1;					// last audio time
	private long lastVideoTime = -1;					// last video time
	private long lastDataTime = -1;						// last data time

	/**
	 * Running sum of the deltas, which after the first packet equals the latest absolute timecode
	 * of that kind; -1 until a packet arrives.
	 */
	private long audioTimeSpan = -1;					// total audio time span
	private long firstAudioTime = -1;					// first audio time
	
	private long videoTimeSpan = -1;					// total video time span
	private long dataTimeSpan = -1;						// total data time span
	
	private long firstVideoTime = -1;					// first video time
	private long firstDataTime = -1;					// first data time
	
	/**
	 * Packets seen per kind since the last reset; a chunk flush never lowers them, so a non-zero
	 * count means that kind has appeared.
	 */
	private int audioCount = 0;
	private int videoCount = 0;
	private int dataCount = 0;
	/**
	 * startTime is the timecode where the current chunk began, -1 until writePackets can choose
	 * one; it advances by one chunk length per flush.
	 */
	private long startTime = -1;
	private	long minFirstTime = -1;
	/**
	 * firstPublish stays true until the first hand-over; each *TimesAdjusted flag records whether
	 * the first time entry of that kind has already been shifted by timeOffset, the value returned
	 * by FLVUtils.adjustFirstPacketTCs.
	 */
	private	boolean firstPublish = true;
	private boolean audioTimesAdjusted = false;
	private boolean videoTimesAdjusted = false;
	private boolean dataTimesAdjusted = false;
	private long timeOffset = 0;
	
	/**
	 * Set from the writer at the end of publish; resetRecord leaves it alone so getDuration still
	 * answers afterwards, and only ensureWriter zeroes it when a new writer is built.
	 */
	private long duration = 0;							// media duration
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;
	/**
	 * Starts true; publish sets it false, so startPublishing must reset state before packets are
	 * kept again.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards the two codec ids, written on the packet path and readable from other threads through
	 * the getters; both stay -1 until a packet sets them and resetRecord does not clear them.
	 */
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public RecordReceiver(IMediaStream stream)
	{
		mediaStream = stream;
	}

	/**
	 * Core and maximum size are both 1, so submitted writer runs execute one at a time in order;
	 * an idle thread ends after 3000 ms.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		return executor;
	}

	/**
	 * Requests an orderly shutdown that lets queued runs finish, then clears the field so the next
	 * getExecutor builds a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.concat(68 + 61, "") + e.toString());
			}
		}
		executor = null;
	}
	
	/**
	 * Picks the writer from the virtual host's registered writers by the stream's lowercase
	 * extension and copies both receiver settings onto it, so those settings must be set before
	 * the first packet of a recording.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		
		String extension = stream.getExt().toLowerCase();
		
		IMediaWriter writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), extension, stream);
		writer.setVersionFile(versionFile);
		writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		return writer;
	}
	
	/**
	 * Sets recording without clearing queued state, unlike startPublishing.
	 */
	public void init()
	{
		recording = true;
	}
	
	public void startPublishing()
	{
		// After publish has ended a recording, recording is false; resetting here gives the new
		// session empty queues and a new writer.
		if (recording == false)
			resetRecord();
		
		recording = true;
		publishing = true;
	}

	public void stopPublishing()
	{
	}
	
	/**
	 * Clears every queue, timing value and flag and drops both writers so ensureWriter builds new
	 * ones; buffers still being assembled, the duration and the codec ids are left as they are.
	 */
	public void resetRecord()
	{
		audioPackets = new ArrayList();
		videoPackets = new ArrayList();
		dataPackets = new ArrayList();
		
		audioTimes = new ArrayList();
		videoTimes = new ArrayList();
		dataTimes = new ArrayList();
		dataTypes = new ArrayList();

		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		audioTimeSpan = -1;
		firstAudioTime = -1;
		
		videoTimeSpan = -1;
		dataTimeSpan = -1;

		firstVideoTime = -1;
		firstDataTime = -1;

		audioCount = 0;
		videoCount = 0;
		dataCount = 0;
		startTime = -1;
		minFirstTime = -1;
		firstPublish = true;
		audioTimesAdjusted = false;
		videoTimesAdjusted = false;
		dataTimesAdjusted = false;
		timeOffset = 0;
		
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Builds the media writer and the record writer wrapping it on the first packet after a reset;
	 * if creation throws, mediaWriter stays null and the next call tries again.
	 */
	private final void ensureWriter()
	{
		if (mediaWriter != null)
			return;

		try
		{
			mediaWriter = createMediaWriter(mediaStream);
			
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 39 * 53) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A leftover partial buffer here means the previous video message never completed, so it is
	 * logged and discarded.
	 */
	public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(1 - 9, ""));
			videoBuffer = null;
		}
	}

	
	/**
	 * Appends one piece of a video message; the packet completes when the buffer position reaches
	 * totalLength, e.g. totalLength 1000 sent as 600 then 400 finishes on the second call, using
	 * that call's tc.
	 */
	public void addVideoData(byte[] buf, int bufferOffset, int bufferLength, int totalLength, long tc)
	{
		ensureWriter();

		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(totalLength);

			videoBuffer.put(buf, bufferOffset, bufferLength);
			if (videoBuffer.position() == totalLength)
			{
				if (totalLength > 0)
				{
					// The low four bits of the first byte hold the codec id in the FLV video tag
					// layout.
					int videoCodecId = videoBuffer.get(0) & 0x0F;
					synchronized(codecLock)
					{
						this.videoCodecId = videoCodecId;
					}
				}

				finishVideoPacket(tc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.subSequence("", 514 / 91) + e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket()
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 31 + 106));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles a data message like addVideoData, then parses it as an AMF list. A message whose
	 * first two entries are strings matching two fixed names has the entries of its third value
	 * passed to the media writer key by key and is not queued; every other message is queued
	 * through finishDataPacket.
	 */
	public void addDataData(byte[] buf, int bufferOffset, int bufferLength, int totalLength, long tc)
	{
		ensureWriter();

		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(totalLength);

			dataBuffer.put(buf, bufferOffset, bufferLength);
			if (dataBuffer.position() == totalLength)
			{
				boolean finishData = true;
		        
				try
				{
			        // deserialize the data packet and pass matching values to the writer
			        dataBuffer.flip();
			        // array() returns the whole backing array, whose length equals totalLength
			        // because the buffer was allocated at exactly that size.
			        byte[] dataBufferRaw = dataBuffer.array();
			        
			        if(dataBufferRaw != null && dataBufferRaw.length > 0){
			    		int dataStart = 0;
				        // A leading zero byte is skipped, so parsing then starts at offset 1.
				        if(dataBufferRaw[0] == 0x0)
				        	dataStart++;
					    
			            AMFDataList dataList = new AMFDataList(dataBufferRaw, dataStart, dataBufferRaw.length-dataStart);
					            
					    if(dataList.size() >= 3 && dataList.get(0).getType() == AMFData.DATA_TYPE_STRING && dataList.get(1).getType() == AMFData.DATA_TYPE_STRING)
					    {
					        String eventStr = dataList.getString(0);
					        String objName = dataList.getString(1);
					        
					        if (eventStr.equals(FileChunk.concat(355 / 83, "")) && objName.equals(FileChunk.concat(9 * 15, "")))
					        {
						        finishData = false;	// the writer receives these values directly
					        
					            // Only a mixed array or a plain object has its entries passed on;
					            // with any other type nothing reaches the writer, yet the message
					            // is still not queued because finishData is already false.
					            if(dataList.get(2).getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
					            {
					    	        AMFDataMixedArray dataArray = (AMFDataMixedArray)dataList.get(2);
					    			Iterator<String> metaiterator = dataArray.getKeys().iterator();
					    			while(metaiterator.hasNext())
					    			{
					    				String key = metaiterator.next();
					    		        AMFData item = dataArray.get(key);
					    		        if (mediaWriter != null)
					    		        	mediaWriter.putMetaData(key, item);
					    			}
					            }
					            else if(dataList.get(2).getType() == AMFData.DATA_TYPE_OBJECT)
					            {
					    	        AMFDataObj dataObj = (AMFDataObj)dataList.get(2);
					    			Iterator<String> metaiterator = dataObj.getKeys().iterator();
					    			while(metaiterator.hasNext())
					    			{
					    				String key = metaiterator.next();
					    		        AMFData item = dataObj.get(key);
					    		        if (mediaWriter != null)
					    		        	mediaWriter.putMetaData(key, item);
					    			}
					            }
					        }
					    }
			        }
			    }
				catch(Exception ex)
				{
					// A parse failure is only logged; finishData is still true, so the raw message
					// is queued as ordinary data.
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.subSequence("", -51 - 15) + ex.toString());
				}
				
				// The non-queued branch must clear dataBuffer itself, since otherwise only
				// finishDataPacket does that.
				if (finishData)
					finishDataPacket(tc, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.concat(269 / 55, "") + e.toString());
			e.printStackTrace();
		}
	}


	public void startAudioPacket()
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(107 + 17, ""));
			audioBuffer = null;
		}
	}
	
	/**
	 * Same assembly as addVideoData, except that pieces of zero length are not put.
	 */
	public void addAudioData(byte[] buf, int bufferOffset, int bufferLength, int totalLength, long tc)
	{
		ensureWriter();

		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(totalLength);

			if (bufferLength > 0)
				audioBuffer.put(buf, bufferOffset, bufferLength);

			if (audioBuffer.position() == totalLength)
			{
				if (totalLength > 0)
				{
					// The high four bits of the first byte hold the sound format in the FLV audio
					// tag layout; the mask removes sign extension of the signed byte, so 0xAF
					// gives 10 rather than a negative value.
					int audioCodecId = (audioBuffer.get(0) >> 4) & 0x0F;
					synchronized(codecLock)
					{
						this.audioCodecId = audioCodecId;
					}
				}

				finishAudioPacket(tc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.concat(49 - 31, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Turns the absolute timecode into a delta from the previous video packet, e.g. timecodes
	 * 1000, 1033, 1066 are stored as 1000, 33, 33. When not recording, the timecode is still
	 * tracked but the packet is dropped.
	 */
	private final void finishVideoPacket(long timecode)
	{
		int firstPacket;
		long timeDelta;
		
		if (lastVideoTime == -1)
		{
			timeDelta = 0;
			firstPacket = 1;
		}
		else
		{
			timeDelta = timecode - lastVideoTime;
			firstPacket = 0;
		}
		if (firstPacket != 0)
			timeDelta = timecode;	// first packet keeps its absolute timecode
		
		lastVideoTime = timecode;

		if (recording)
		{
			// Rewinding puts the position back to 0 so the writer reads the packet from its start.
			videoBuffer.rewind();
			videoPackets.add(videoBuffer);
			videoTimes.add(new Long(timeDelta));

			writePackets(-1, timeDelta, -1);
		}

		videoBuffer = null;
	}

	/**
	 * Same as finishVideoPacket for data, with the stream's data type stored in the parallel
	 * dataTypes list.
	 */
	private final void finishDataPacket(long timecode, int dataType)
	{
		int firstPacket;
		long timeDelta;
		
		if (lastDataTime == -1)
		{
			timeDelta = 0;
			firstPacket = 1;
		}
		else
		{
			timeDelta = timecode - lastDataTime;
			firstPacket = 0;
		}
		if (firstPacket != 0)
			timeDelta = timecode;	// first packet keeps its absolute timecode
		
		lastDataTime = timecode;

		if (recording)
		{
			dataBuffer.rewind();
			dataPackets.add(dataBuffer);
			dataTimes.add(new Long(timeDelta));
			dataTypes.add(new Integer(dataType));

			writePackets(-1, -1, timeDelta);
		}

		dataBuffer = null;
	}
	
	/**
	 * Same as finishVideoPacket for audio; the two -1 arguments tell writePackets which kind this
	 * packet is.
	 */
	private final void finishAudioPacket(long timecode)
	{
		int firstPacket;
		long timeDelta;
		
		if (lastAudioTime == -1)
		{
			timeDelta = 0;
			firstPacket = 1;
		}
		else
		{
			timeDelta = timecode - lastAudioTime;
			firstPacket = 0;
		}
		if (firstPacket != 0)
			timeDelta = timecode;	// first packet keeps its absolute timecode
		
		lastAudioTime = timecode;

		if (recording)
		{
			audioBuffer.rewind();
			audioPackets.add(audioBuffer);
			audioTimes.add(new Long(timeDelta));

			writePackets(timeDelta, -1, -1);
		}

		audioBuffer = null;
	}

	
	/*
	 * Tracks packet timing and hands each completed chunk of queued packets
	 * to the record writer
	 */
	private final void writePackets(long audioTime, long videoTime, long dataTime)
	{
		ensureWriter();
		// With the default bound, a buffer time of 3000 gives 5000 ms chunks and one of 8000 gives
		// 8000.
		int chunkTime = Math.max(RECORD_CHUNKTIME, mediaStream.getBufferTime());


		// Exactly one argument is non-negative per call; its kind's count and span grow, the first
		// delta, which is absolute, seeding the span.
		if (audioTime >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = audioTime;
				audioTimeSpan = audioTime;
			}
			else
			{
				audioTimeSpan += audioTime;
			}
		}
		else if (videoTime >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = videoTime;
				videoTimeSpan = videoTime;
			}
			else
			{
				videoTimeSpan += videoTime;
			}
		}
		else if (dataTime >= 0)
		{
			dataCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = dataTime;
				dataTimeSpan = dataTime;
			}
			else
			{
				dataTimeSpan += dataTime;
			}
		}

		// Once all three kinds have appeared, the chunk starts at their earliest first timecode.
		if (startTime == -1 && audioCount > 0 && videoCount > 0 && dataCount > 0)
			startTime = Math.min(Math.min(firstAudioTime, firstVideoTime), firstDataTime);
		
		// Until then one kind can fix the start once its span passes a chunk beyond its first
		// timecode, e.g. first audio at 1000 with 5000 ms chunks needs an audio span above 6000;
		// only the first kind present in the order audio, video, data is checked.
		if (startTime == -1)
		{
			if (audioCount > 0)
			{
				long fTime = firstAudioTime;
				if (audioTimeSpan > (fTime + chunkTime))
					startTime = firstAudioTime;
			}
			else if (videoCount > 0)
			{
				long fTime = firstVideoTime;
				if (videoTimeSpan > (fTime + chunkTime))
					startTime = firstVideoTime;
			}
			else if (dataCount > 0)
			{
				long fTime = firstDataTime;
				if (dataTimeSpan > (fTime + chunkTime))
					startTime = firstDataTime;
			}
		}
		
		// Nothing is flushed before startPublishing, since publishing is false until then.
		if (publishing && startTime >= 0)
		{
			// only audio and video decide when a chunk is complete
			long audioTC = audioCount > 0 ? audioTimeSpan : Long.MAX_VALUE;
			long videoTC = videoCount > 0 ? videoTimeSpan : Long.MAX_VALUE;
			// A missing kind counts as Long.MAX_VALUE, so the chunk waits for the slower of audio
			// and video, e.g. start 1000, chunk 5000, audio span 6200 and video span 5900 gives
			// 5900, below 6000, so no flush yet. With neither kind present every data packet
			// flushes once startTime is set.
			long timelineTC = Math.min(audioTC, videoTC);

			if (timelineTC < (startTime + chunkTime))
				return;
				
			int audioTimesSize = audioTimes.size();
			int videoTimesSize = videoTimes.size();
			int dataTimesSize = dataTimes.size();
			
			// Before the first hand-over, minFirstTime takes the earliest first timecode of the
			// kinds present, the three time lists go to FLVUtils.adjustFirstPacketTCs, and the
			// kinds already queued are marked adjusted.
			if (firstPublish)
			{
				long firstAudio = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
				long firstVideo = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
				long firstData = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;

				minFirstTime = Math.min(firstAudio, Math.min(firstVideo, firstData));
				timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
				audioTimesAdjusted = audioTimesSize > 0;
				videoTimesAdjusted = videoTimesSize > 0;
				dataTimesAdjusted = dataTimesSize > 0;
			}
			
			// A kind that first appears in a later chunk has its first, absolute entry shifted by
			// the same offset so all kinds share one time base; the flag makes this happen once.
			if (!audioTimesAdjusted && audioTimesSize > 0)
			{
				long ts = ((Long)audioTimes.get(0)).longValue();
				ts -= timeOffset;
				audioTimes.set(0, new Long(ts));
				audioTimesAdjusted = true;
			}

			if (!videoTimesAdjusted && videoTimesSize > 0)
			{
				long ts = ((Long)videoTimes.get(0)).longValue();
				ts -= timeOffset;
				videoTimes.set(0, new Long(ts));
				videoTimesAdjusted = true;
			}

			if (!dataTimesAdjusted && dataTimesSize > 0)
			{
				long ts = ((Long)dataTimes.get(0)).longValue();
				ts -= timeOffset;
				dataTimes.set(0, new Long(ts));
				dataTimesAdjusted = true;
			}

			// The queued lists become this chunk's lists and fresh ones take new packets, so the
			// lists handed to the writer are no longer appended to here.
			List origAudioPackets = audioPackets;
			List origVideoPackets = videoPackets;
			List origDataPackets = dataPackets;
			List origAudioTimes = audioTimes;
			List origVideoTimes = videoTimes;
			List origDataTimes = dataTimes;
			List origDataTypes = dataTypes;
			
			audioPackets = new ArrayList();			// audio packet data
			videoPackets = new ArrayList();			// video packet data
			dataPackets = new ArrayList();			// data packet data

			audioTimes = new ArrayList();			// audio packet time deltas
			videoTimes = new ArrayList();			// video packet time deltas
			dataTimes = new ArrayList();			// data packet time deltas
			dataTypes = new ArrayList();			// data packet types

			// move packets from the end of the chunk that lie past its end back into the pending lists
			ListIterator atIterator = origAudioTimes.listIterator(origAudioTimes.size());
			ListIterator apIterator = origAudioPackets.listIterator(origAudioPackets.size());
			
			// Each kind is walked from its last entry backward, moving entry and packet to the
			// front of the fresh lists while minFirstTime plus the stored delta reaches the chunk
			// end, and stopping at the first entry that falls short.
			long lastTime = minFirstTime;
			while (atIterator.hasPrevious() && apIterator.hasPrevious())
			{
				Object audioTimesPrev = atIterator.previous();
				Object audioPacketPrev = apIterator.previous();
				long sampleTime = ((Long)audioTimesPrev).longValue();
				
				if ( ( lastTime + sampleTime) < (startTime + chunkTime) )
				{
					break;
				}
				
				audioTimes.add(0, audioTimesPrev);
				audioPackets.add(0, audioPacketPrev);
				
				atIterator.remove();
				apIterator.remove();
			}

			// The video lists are trimmed by the same test.
			atIterator = origVideoTimes.listIterator(origVideoTimes.size());
			apIterator = origVideoPackets.listIterator(origVideoPackets.size());

			while (atIterator.hasPrevious() && apIterator.hasPrevious())
			{
				Object videoTimesPrev = atIterator.previous();
				Object videoPacketPrev = apIterator.previous();
				long sampleTime = ((Long)videoTimesPrev).longValue();
				if ( ( lastTime + sampleTime) < (startTime + chunkTime) )
				{
					break;
				}
				
				videoTimes.add(0, videoTimesPrev);
				videoPackets.add(0, videoPacketPrev);

				atIterator.remove();
				apIterator.remove();
			}
			
			// The data lists are trimmed by the same test, with the type list walked alongside.
			atIterator = origDataTimes.listIterator(origDataTimes.size());
			ListIterator ttIterator = origDataTypes.listIterator(origDataTypes.size());
			apIterator = origDataPackets.listIterator(origDataPackets.size());

			while (atIterator.hasPrevious() && apIterator.hasPrevious() && ttIterator.hasPrevious())
			{
				Object dataTimesPrev = atIterator.previous();
				Object dataTypesPrev = ttIterator.previous();
				Object dataPacketPrev = apIterator.previous();
				long sampleTime = ((Long)dataTimesPrev).longValue();
				if ( ( lastTime + sampleTime) < (startTime + chunkTime) )
				{
					break;
				}
				
				dataTimes.add(0, dataTimesPrev);
				dataTypes.add(0, dataTypesPrev);
				dataPackets.add(0, dataPacketPrev);

				atIterator.remove();
				apIterator.remove();
			}

			// add and the running check happen under the writer's monitor, as in publish;
			// setRunning precedes execute so a later chunk does not submit the writer again, and
			// false marks this as not the last chunk.
			if (recordWriter != null)
			{
				synchronized(recordWriter)
				{
	
					recordWriter.add(origAudioPackets, origVideoPackets, origDataPackets, origAudioTimes, origVideoTimes, origDataTimes, origDataTypes, firstPublish, false);
					if (recordWriter.isRunning() == false)
					{
						recordWriter.setRunning(true);
						getExecutor().execute(recordWriter);
					}
				}
			}
			firstPublish = false;
			// Advances the boundary one chunk, e.g. from 1000 to 6000, so the next flush waits for
			// a timeline of 11000.
			startTime+=chunkTime;
		}
	}
	
	/**
	 * Bytes still needed to complete the current audio message, e.g. totalLength 400 with 128
	 * buffered gives 272; with no buffer, the whole length.
	 */
	public int getAudioMissing(int totalLength)
	{
		int remainingLength = totalLength;
		if (audioBuffer != null)
			remainingLength = totalLength - audioBuffer.position();
		
		return remainingLength;
	}
	
	/**
	 * Same calculation as getAudioMissing for the video buffer.
	 */
	public int getVideoMissing(int totalLength)
	{
		int remainingLength = totalLength;
		if (videoBuffer != null)
			remainingLength = totalLength - videoBuffer.position(); 

		return remainingLength;
	}

	/**
	 * Same calculation as getAudioMissing for the data buffer.
	 */
	public int getDataMissing(int totalLength)
	{
		int remainingLength = totalLength;
		if (dataBuffer != null)
			remainingLength = totalLength - dataBuffer.position(); 

		return remainingLength;
	}

	/**
	 * Ends a recording by handing the remaining queues to the writer as the last chunk, waiting
	 * for it, shutting down the executor and taking its duration; the finally block stops
	 * recording and resets state even when nothing was recorded or an error occurred.
	 */
	public void publish()
	{
		try
		{
			if (recording && (audioCount + videoCount + dataCount) > 0)
			{
				ensureWriter();
	
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						int audioTimesSize = audioTimes.size();
						int videoTimesSize = videoTimes.size();
						int dataTimesSize = dataTimes.size();
						
						// Same time-base setup as in writePackets, for a recording that ends
						// before any chunk was flushed.
						if (firstPublish && (audioTimesSize + videoTimesSize + dataTimesSize) > 0)
						{
							long firstAudio = audioCount > 0 ? firstAudioTime : Long.MAX_VALUE;
							long firstVideo = videoCount > 0 ? firstVideoTime : Long.MAX_VALUE;
							long firstData = dataCount > 0 ? firstDataTime : Long.MAX_VALUE;
			
							minFirstTime = Math.min(firstAudio, Math.min(firstVideo, firstData));
							timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimes, videoTimes, dataTimes);
							audioTimesAdjusted = audioTimesSize > 0;
							videoTimesAdjusted = videoTimesSize > 0;
							dataTimesAdjusted = dataTimesSize > 0;
						}
						
						if (!audioTimesAdjusted && audioTimesSize > 0)
						{
							long ts = ((Long)audioTimes.get(0)).longValue();
							ts -= timeOffset;
							audioTimes.set(0, new Long(ts));
							audioTimesAdjusted = true;
						}
			
						if (!videoTimesAdjusted && videoTimesSize > 0)
						{
							long ts = ((Long)videoTimes.get(0)).longValue();
							ts -= timeOffset;
							videoTimes.set(0, new Long(ts));
							videoTimesAdjusted = true;
						}
			
						if (!dataTimesAdjusted && dataTimesSize > 0)
						{
							long ts = ((Long)dataTimes.get(0)).longValue();
							ts -= timeOffset;
							dataTimes.set(0, new Long(ts));
							dataTimesAdjusted = true;
						}
			
						// true marks the last hand-over; firstPublish is passed so a recording
						// shorter than one chunk is still treated as the first.
						recordWriter.add(audioPackets, videoPackets, dataPackets, audioTimes, videoTimes, dataTimes, dataTypes, firstPublish, true);
						if (recordWriter.isRunning() == false)
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
					// wait releases the monitor and blocks until another thread notifies on the
					// writer; if the writer is no longer running, no wait happens.
					synchronized(recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}
					
					shutdownExecutor();
				
					// Read before the finally block's resetRecord, which leaves duration alone, so
					// getDuration reports it afterwards.
					duration = recordWriter.getDuration();
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.concat(17 * 23, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			recording = false;
			publishing = false;
	
			resetRecord();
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
	
	/**
	 * When a global log value equals a fixed string, stores the stream file's path, name, size in
	 * bytes and duration in seconds as global log values, e.g. 12500 ms logs as 12.5; otherwise
	 * size and duration are logged as zero.
	 */
	public void updateLoggingValues()
	{
		String globalLogValue = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 138 / 36));
		if (globalLogValue != null)
		{
			if (globalLogValue.equals(FileChunk.concat(277 / 45, "")))
			{
				File file = mediaStream.getStreamFileForRead();
				String path = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1367 / 245, ""), path);
				String[] pathArr = path.split(Base64.subSequence("", 30 - -24));
				String fileName = "";
				// The file name is the last element after splitting the path on a fixed pattern,
				// and it is stored only when non-empty.
				if (pathArr.length > 0)
					fileName = pathArr[pathArr.length-1];
				
				if (fileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 9 * 63), fileName);
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 59 - 4), new Long(file.exists()?file.length():0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.concat(1 + 40, ""), new Double(((double)this.duration/1000d)));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 87 - 35), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -2 - 62), new Double(0));
			}
		}
	}
	
	/**
	 * Duration in seconds, e.g. 2500 ms gives 2.5.
	 */
	public double length()
	{
		return ((double)duration/1000d);
	}

	/**
	 * Size in bytes of the stream's file, or 0 when there is no file or it does not exist.
	 */
	public long size()
	{
		long size = 0;
		File file = mediaStream.getStreamFileForRead();
		if (file != null)
			size = file.exists()?file.length():0;
		return size;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * The codec id accessors take codecLock, so a reader sees the value last stored by the packet
	 * path or a setter.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}

	
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(codecLock)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(codecLock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

}
