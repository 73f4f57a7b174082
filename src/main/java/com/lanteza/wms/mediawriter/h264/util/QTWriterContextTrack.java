/*
 * Collects the samples of one media track and turns them into chunk writes and sample-table
 * entries. addPacket queues a reference to each packet. It records the packet's size, composition
 * offset, keyframe flag and duration in the six table helpers, then lets the shared context decide
 * when to flush. flush writes the queued bytes as one chunk at the current file position and
 * records the chunk's offset and sample count. On the last flush it adds a final duration and
 * finishes every table. Sample and chunk numbers start after any counts carried over from an
 * appended file, so new entries continue the existing numbering.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{
	// track types
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	// sample types
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	
	// sample format values
	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";
	
	/**
	 * -1 means unset; getWidth and getHeight then fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;

	private int trackType = QTWriterContextTrack.TRACK_UNKNOWN;
	/**
	 * The constructor replaces this for video, audio and data tracks; any other type keeps the
	 * H264 default.
	 */
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * Track timescale, separate from the context's; timestamps passed to addPacket are in these
	 * units.
	 */
	private long timescale = 90000L;
	private long chunkCount = 0L;
	
	// for AAC audio sample types
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	// stats
	private long sampleCount = 0L;
	private long lastTimestamp = -1;
	
	/**
	 * Set to the latest timestamp on each packet and extended by the last gap on the final flush,
	 * so it spans from timestamp zero to the end of the last sample.
	 */
	private long accumulatedDuration = 0;
	private long lastSampleDelta = -1L;
	
	/**
	 * Packets queued since the last flush; only buffer references are held, so a buffer's bytes
	 * must stay unchanged until flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * -1 until set; getDuration uses the context's appendDuration rather than this field.
	 */
	private long appendDuration = -1L;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		switch (this.trackType)
		{
			case TRACK_VIDEO:
				this.sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				this.sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				this.sampleType = SAMPLE_AMF0;
				break;
			default:
				break;
		}
		// Each table helper receives this track so it can reach the context's temp file through
		// getContext.
		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}
	
	public int getCodecConfigCount()
	{
		int count = 0;
		
		// Sums getItemCount over the configs, so the result counts items, not configs.
		for (Iterator<QTWriterContextTrackCodecConfig> iterator = codecConfigs.iterator(); iterator.hasNext();)
		{
			count += iterator.next().getItemCount();
		}
		
		return count;
	}
	
	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterContextTrackCodecConfig> cc = new ArrayList<QTWriterContextTrackCodecConfig>();
		cc.addAll(codecConfigs);
		return cc;
	}

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		codecConfigs.add(codecConfig);
	}
	
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}
	
	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}
	
	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}
	
	public boolean isVideo()
	{
		if (trackType == TRACK_VIDEO)
			return true;
		
		return false;
	}

	public boolean isAudio()
	{
		if (trackType == TRACK_AUDIO)
			return true;
		
		return false;
	}

	public boolean isData()
	{
		if (trackType == TRACK_DATA)
			return true;
		
		return false;
	}
	
	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}
	
	public QTWriterContext getContext()
	{
		return context;
	}
	
	public void setContext(QTWriterContext newContext)
	{
		this.context =newContext;
	}
	
	/**
	 * Builds a packet of a name string followed by an object with one numeric property, serialized
	 * with argument 0; on any exception it logs and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double value)
	{
		byte[] onCoordPacket = null;
		
		try
		{
			AMFDataObj properties = new AMFDataObj();

			properties.put(FileChunk.concat(59 * 27, ""), new AMFDataItem(value));

			AMFDataList packet = new AMFDataList();
			packet.add(new AMFDataItem(FileChunk.concat(41 * 53, "")));
			packet.add(properties);
			
			onCoordPacket = packet.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(FileChunk.concat(21 * 13, "")+this.context.getOutPath()+Base64.subSequence("", 4 - -3)+e.toString());
		}
		
		return onCoordPacket;
	}
	
	public void addPacket(RandomAccessFile outRAF, byte[] buffer, int offset, int size, boolean isKeyframe, long timestamp)
	{
		addPacket(outRAF, buffer, offset, size, isKeyframe, timestamp, 0L);
	}
	
	public void addPacket(RandomAccessFile outRAF, byte[] buffer, int offset, int size, boolean isKeyframe, long timestamp, long compositionOffset)
	{
		// Example of the conversion below: timestamp 1000 at track timescale 1000 becomes 90000 at
		// context timescale 90000.
		packets.add(new PacketHolder(buffer,offset,size));
		// get the timestamp in the context timescale
		long ctimestamp = ((timestamp*context.getTimescale())/timescale);
		
		// let the context flush at the proper interval
		context.addPacket(outRAF, (long)size, ctimestamp);
		
		// Sync-sample numbers are 1-based and continue after appended samples: with 10 appended
		// and 3 new samples already added, a keyframe becomes entry 14.
		if (isKeyframe)
			stss.addSyncSample(appendSampleCount + sampleCount + 1);
	
		stsz.addSize(size);
		ctts.addOffset(compositionOffset);
		
		// The first sample adds no duration, and each later one adds its gap to the previous
		// sample, so the table runs one entry behind and flush supplies the last. For the second
		// sample the timestamp itself is recorded, which equals the gap when the first sample sat
		// at 0.
		if (lastTimestamp != -1L)
		{	
			if (sampleCount == 1L)
			{
				stts.addDuration(timestamp);
			}
			else
			{
				lastSampleDelta = timestamp-lastTimestamp;
				stts.addDuration(lastSampleDelta);
			}
		}

		lastTimestamp = timestamp;
		accumulatedDuration = lastTimestamp;
		sampleCount++;
	}

	public void flush(RandomAccessFile outRAF, boolean lastFlush)
	{
		// An empty queue writes no chunk, but a last flush still closes the tables.
		if (packets.size() > 0)
		{
			long loc = 0;

			try
			{
				// If getFilePointer throws, the error is logged and the chunk offset is recorded
				// as 0.
				loc = outRAF.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.subSequence("", 59 * 17)+this.context.getOutPath()+FileChunk.concat(12 - 8, "")+e.toString());
			}
			stco.addOffset(loc);
			// Chunk numbers are 1-based and continue after appended chunks; the entry carries this
			// chunk's sample count and the number of codec configs.
			stsc.addChunk(appendChunkCount + chunkCount + 1, packets.size(), codecConfigs.size());

			PacketHolder ph = null;

			for (Iterator<PacketHolder> iterator = packets.iterator(); iterator.hasNext();)
			{
				ph = iterator.next();

				try
				{
					// A failed write is logged and the loop carries on with the next packet.
					outRAF.write(ph.buffer, ph.offset, ph.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.subSequence("", 83 + 13)+this.context.getOutPath()+FileChunk.concat(9 * 25, "")+e.toString());
				}
			}
			chunkCount++;
			packets.clear();
		}
		
		// The final sample has no successor, so the previous gap is repeated and added to
		// accumulatedDuration. lastSampleDelta is first set by the third sample, so a track with
		// one or two samples gets a zero final duration.
		if (lastFlush)
		{
			// add the last sample delta to the stts
			if (lastSampleDelta != -1L)
			{
				stts.addDuration(lastSampleDelta);
				accumulatedDuration += lastSampleDelta;
			}
			// if there's only one sample we don't get a lastSampleDelta
			else
			{
				stts.addDuration(0);
			}
			
			// Each table writes its pending run or row; stts must flush after the final duration
			// is added above so that entry is included.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
	}
	
	public long getDuration()
	{
		long duration = 0;
		
		// Converts the context's appended duration into track units and adds the new samples'
		// span. Example: 180000 at context timescale 90000 and track timescale 44100 gives 88200,
		// plus accumulatedDuration.
		duration = (context.getAppendDuration()*timescale)/context.getTimescale();
		duration += accumulatedDuration;
		
		return duration;
	}
	
	public long getDuration(long newTimescale)
	{
		long duration = getDuration();
		
		// Multiplies before dividing and truncates: 88201 units at 44100 converted to 90000 gives
		// 180002.
		return (duration*newTimescale)/timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long newTimescale)
	{
		this.timescale = newTimescale;
	}
	
	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at timescale 90000 gives 135000.
		return (millis*getTimescale())/1000L;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}
	
	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int newWidth)
	{
		this.width = newWidth;
	}
	
	public void setHeight(int newHeight)
	{
		this.height = newHeight;
	}

	public int getWidth()
	{
		// An explicit width wins; otherwise the first codec config reporting a non-negative width
		// supplies it, and 0 is returned when none does.
		if (width >=0)
			return width;

		int videoWidth = 0;
		QTWriterContextTrackCodecConfig cc = null;
		for (Iterator<QTWriterContextTrackCodecConfig> iterator = codecConfigs.iterator(); iterator.hasNext();)
		{
			cc = iterator.next();
			if (cc.getVideoWidth() >= 0)
			{
				videoWidth = cc.getVideoWidth();
				break;
			}
		}
	
		return videoWidth;
	}
	
	public int getHeight()
	{
		// Falls back to the height of the first config whose getVideoWidth is non-negative, or 0
		// when there is none.
		if (height >=0)
			return height;
		
		int videoHeight = 0;
		QTWriterContextTrackCodecConfig cc = null;
		for (Iterator<QTWriterContextTrackCodecConfig> iterator = codecConfigs.iterator(); iterator.hasNext();)
		{
			cc = iterator.next();
			if (cc.getVideoWidth() >= 0)
			{
				videoHeight = cc.getVideoHeight();
				break;
			}
		}
	
		return videoHeight;
	}
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}
	
	public void setTrakAtomTmpItem(QTWriterTmpItem tmpItem)
	{
		this.trakAtomTmpItem = tmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long newAppendDuration)
	{
		this.appendDuration = newAppendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Points into the caller's buffer and gives the byte range to write for one packet.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
	
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}
}
