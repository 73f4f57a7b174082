/*
 * Records a live stream into a QuickTime-style file: each call to writePackets merges the buffered
 * audio, video and data packets and hands each payload, without its FLV tag header, to a track of
 * a shared QTWriterContext. The stream-start call prepares the output file by appending to it
 * through QTWriterUtils.loadForAppend, versioning it or deleting it, and writes a new header when
 * not appending. The first non-empty buffers of each kind configure their tracks once per writer
 * instance. The stream-stop call flushes the context and writes the moov atom, removes the temp
 * file, and notifies the application instance. State such as startTimecode, duration and the
 * one-shot flags carries over from one call to the next.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WMSRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// (Set waitForVideoKeyFrame to true to delay writing new files until a video key frame is received in the content.)
public class MediaWriterH264 implements IMediaWriter
{
	
	/**
	 * Parent stream supplying the output file, properties, append flag, client and codec config;
	 * writePacketsInternal dereferences it directly, so setParent must run before the first write.
	 */
	private IMediaStream stream = null;
	private MediaWriterItem writerItem = null;
	/**
	 * Key to AMF value pairs added through putMetaData; setExtraMetadata swaps in a whole new map.
	 */
	private Map extraMetadata = new HashMap();
	/**
	 * When a stream start finds an existing output file and is not appending, true keeps that file
	 * through FileUtils.versionFile and false deletes it.
	 */
	private boolean versionFile = false;
	
	/**
	 * One-shot flags, cleared once the first non-empty buffer of that kind has configured its
	 * track, and never set again by this class.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * Ensures a single time-coordinate info packet at timecode 0 precedes the first data sample.
	 */
	private boolean timeCoordInfoPending = true;
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Bytes of each FLV tag body skipped before storing a sample: 1 by default, 2 for AAC (format
	 * byte plus packet type), 5 for H.264 (format byte, packet type and a 3-byte composition
	 * time).
	 */
	private int videoHeaderSize = 1;
	private int audioHeaderSize = 1;
	private int defaultHeaderSize = 1;
	private QTWriterContext writerContext = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Three-slot state passed to FLVUtils.interleavePackets on every call and kept between calls.
	 */
	private long[] interleaveTimes = new long[3];
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudioUntilKeyFrame = false;
	private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first written packet of any type, subtracted from every later
	 * packet so the file timeline starts at 0.
	 */
	private long startTimecode = 0;
	private boolean timecodeInitialized = false;
	private double timeOffsetSeconds = 0.0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	/**
	 * Length of the existing file reported by the context when appending; only added to cue point
	 * timecodes in data packets.
	 */
	private long appendDurationMillis = 0;
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the first writePacketsInternal reads the stream properties, so they are read once
	 * per writer.
	 */
	private boolean settingsLoaded = true;

	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 3 * 49));
	}
	
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 38 - 56)+describeClient()+FileChunk.concat(33 * 9, "")+writerItem);
	    this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(FileChunk.concat(49 + 66, "")+describeClient()+Base64.subSequence("", 374 / 97)+stream);
	}

	
	/**
	 * After delegating, all six lists and a non-null packets list are cleared, so the caller's
	 * buffers are empty and the same packets are not written again by the next call.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List packets, boolean streamStart, boolean streamsStop)
	{
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 70 - 26)+describeClient()+Base64.subSequence("", 323 / 56)+streamStart+Base64.subSequence("", 107 - 91)+streamStart);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, packets, streamStart, streamsStop);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if (packets!=null)
			packets.clear();
	}

	/**
	 * Returns the parent stream's client id as a string, or a fixed fallback string when there is
	 * no stream or client; used only in log lines.
	 */
	private final String describeClient()
	{
		String clientId = FileChunk.concat(1339 / 247, "");
		if (stream!=null) {
			IClient client = stream.getClient();
			if (client!=null)
				clientId = client.getClientId()+"";
		}
		return clientId;
	}

    /**
     * Steps run in a fixed order: resolve the output and temp files, read properties once, prepare
     * the file on stream start, configure tracks, open both files, write packets, then on stop
     * finalize, close and notify.
     */
    public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List packets, boolean streamStart, boolean streamsStop)
	{
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(FileChunk.concat(118 + 65, "")+describeClient()+FileChunk.concat(23 * 15, "")+streamStart+FileChunk.concat(1030 / 148, "")+streamStart+FileChunk.concat(1069 / 210, "")+stream.isAppend());
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence("", 21 * 61)+streamStart+FileChunk.concat(505 / 136, "")+streamsStop+Base64.subSequence("", 113 - 76)+audioBuffers.size()+FileChunk.concat(7 * 9, "")+videoBuffers.size()+FileChunk.concat(69 + 5, "")+dataBuffers.size());

		File outFile = stream.getStreamFileForWrite();

		// The temp file sits next to the output file, under the output's absolute path plus a
		// suffix.
		File tmpFile = new File(outFile.getAbsolutePath()+FileChunk.concat(13 * 21, ""));

	    if (settingsLoaded)
	    {
	    	if (stream != null)
	    	{
	    		// The current field values serve as defaults, so values set through the setters
	    		// before the first write win whenever the property is absent.
	    		WMSProperties pros = stream.getProperties();
	    		recordData = pros.getPropertyBoolean(FileChunk.concat(676 / 160, ""), recordData);
	    		recordOnMetaData = pros.getPropertyBoolean(FileChunk.concat(1600 / 245, ""), recordOnMetaData);
	    	}
			settingsLoaded = false;
	    }
	    
		boolean append = false;
		// open file for append
		if (streamStart)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.concat(17 * 49, "")+outFile.getAbsolutePath()+Base64.subSequence("", 29 - 1)+tmpFile.getAbsolutePath());

			// Starts as versionFile but is forced to true when loadForAppend fails, so a file that
			// cannot be appended to is kept rather than deleted.
			boolean versionFileIfNotAppend = versionFile;
			
			append = stream.isAppend();
			notifyWriteComplete = true;
			writerContext.setOutPath(outFile.getAbsolutePath());
			
			// delete old tmp file
			if (tmpFile.exists())
			{
			    if (debugLogging)
			    	WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 855 / 207)+describeClient()+FileChunk.concat(5 * 31, ""));
				// A temp file left from an earlier recording is removed before the new one is
				// created.
				try{tmpFile.delete();}catch (Exception e) {}
			}
			
			if (outFile.exists())
			{		
				if (append)
				{
					RandomAccessFile outRaf = null;
					RandomAccessFile tmpOutRaf = null;
					// loadForAppend is attempted only when both the output and the temp file open.
					try{outRaf = new WMSRandomAccessFile(outFile, Base64.subSequence("", 918 / 153));}catch (Exception e) {}
					if (outRaf!=null)
					{
						try{tmpOutRaf = new WMSRandomAccessFile(tmpFile, FileChunk.concat(302 / 46, ""));}catch (Exception e) {}
						if (tmpOutRaf!=null)
						{
							if (!QTWriterUtils.loadForAppend(outRaf, tmpOutRaf, writerContext)){
								append = false;
								versionFileIfNotAppend = true;
							}
							// Read even on failure, so it holds whatever the context reports.
							this.appendDurationMillis = writerContext.getAppendDurationMillis();
						}
					}
					// Both files are closed here because the writing step below reopens them.
					if (tmpOutRaf!=null)
					{
						try{tmpOutRaf.close();}catch (Exception e) {}
						tmpOutRaf = null;
					}
					if (outRaf!=null)
					{
						try{outRaf.close();}catch (Exception e) {}
						outRaf = null;
					}
				}
				
				// When not appending, the old file is moved aside or deleted so the fresh header
				// is written into a new file.
				if (!append)
				{
					if (versionFileIfNotAppend)
					{
						FileUtils.versionFile(outFile);
					}
					else
					{
						try{outFile.delete();}catch (Exception e) {}
					}
				}
			}
			else
				append = false;
		}

		// configure tracks from the first packets
		if (needAudioConfig && audioBuffers.size()>0)
		{
			long firstTimecode = audioTimecodes.get(0);
			ByteBuffer buffer = audioBuffers.get(0);
			if (buffer.limit() > 0)
			{
				// The high nibble of an FLV audio tag's first byte is the sound format: for
				// example 0xAF shifts to 0xA, which is 10 (AAC).
				audioCodecType = (buffer.get(0)>>4)&0xf;

				String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);

			    WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence("", 43 * 9)+firstTimecode+Base64.subSequence("", 18 - -31)+Integer.toHexString(audioCodecType)+FileChunk.concat(12 - 45, "")+audioCodecName+FileChunk.concat(33 - 2, "")+audioHeaderSize);

			    // 10 = AAC
			    if (audioCodecType == IVHost.CODEC_AUDIO_AAC)
				{
					audioHeaderSize = 2;
					if (audioTrack==null)
						audioTrack = writerContext.getAudioTrack();
					// AAC settings come from the stream at the first packet's timecode, not from
					// the packet bytes.
					QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, firstTimecode);
				}
				// 2 = MP3
				else if (audioCodecType == IVHost.CODEC_AUDIO_MP3)
				{
					// Reads the buffer's backing array, which ByteBuffer.array requires to be
					// accessible.
					byte[] audioData = audioBuffers.get(0).array();
					if (audioTrack==null)
						audioTrack = writerContext.getAudioTrack();
					QTWriterUtils.extractMP3CodecInfoFromPacket(audioData, audioTrack);
				}
				else
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.concat(33 - 7, "")+audioCodecName);
				
				// Cleared for unsupported codecs too, so the warning is logged once and no audio
				// track is configured.
				needAudioConfig = false;
			}
		}

		if (needVideoConfig && videoBuffers.size()>0)
		{
			long firstTimecode = videoTimecodes.get(0);
			ByteBuffer buffer = videoBuffers.get(0);
			if (buffer.limit() > 0)
			{
				// The low nibble is the FLV codec id: for example 0x17 gives 7 (AVC), with the
				// high nibble 1 marking a key frame.
				videoCodecType = buffer.get(0)&0xf;

				String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);

			    WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence("", 45 + 79)+firstTimecode+Base64.subSequence("", 23 + 52)+Integer.toHexString(videoCodecType)+FileChunk.concat(282 / 71, "")+videoCodecName+FileChunk.concat(-1 - -5, "")+videoHeaderSize);

				// 7 = AVC
				if (videoCodecType == IVHost.CODEC_VIDEO_H264)
				{
					videoHeaderSize = 5;
					if (videoTrack==null)
						videoTrack = writerContext.getVideoTrack();
					QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, firstTimecode);
				}
				else
					WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.concat(782 / 140, "")+videoCodecName);
				
				needVideoConfig = false;
			}
		}
		// Data samples are stored as AMF0 with a timescale of 1000 units per second, matching
		// millisecond timecodes; the track is configured only if the context returns one.
		if (needDataConfig && dataBuffers.size()>0)
		{
			if (dataTrack==null)
				dataTrack = writerContext.getDataTrack();
			if (dataTrack!=null)
			{
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.addDataType(FileChunk.concat(-52 + 88, ""));
				codecConfig.addDataType(Base64.subSequence("", -27 - -35));
				dataTrack.addCodecConfig(codecConfig);
				dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
				dataTrack.setTimescale(1000L);
				needDataConfig = false;
			}
			
		}
		
		if (streamStart && waitForVideoKeyFrame)
		{
			// Audio is held back only when the start batch carries more than two video buffers;
			// the first accepted key frame releases it.
			skipAudioUntilKeyFrame = (videoBuffers.size()>2);			
		}

		RandomAccessFile outRaf = null;
		RandomAccessFile tmpOutRaf = null;
		try
		{
			// open the raf
			outRaf = new WMSRandomAccessFile(outFile, Base64.subSequence("", 10 - 9));
			// move to the end of the file in case we are appending
			outRaf.seek(outRaf.length());

			tmpOutRaf = new WMSRandomAccessFile(tmpFile, FileChunk.concat(18 - -2, ""));
			tmpOutRaf.seek(tmpOutRaf.length());

			// The context receives the temp file here; flush uses it at stream stop.
			writerContext.setTmpOut(tmpOutRaf);

	    	if (streamStart && !append)
	    		QTWriterUtils.writeNewFileHeader(outRaf, writerContext);

			List<AMFPacket> packetArray = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, packets, interleaveTimes);
			for(AMFPacket packet:packetArray)
			{
				// Example: with startTimecode 5000, a packet at 5040 becomes 40, and one at 4990
				// is clamped to 0.
				long absTimecode = packet.getAbsTimecode()-startTimecode;
				if (absTimecode < 0)
					absTimecode = 0;
				int packetType = packet.getType();
				// 18 and 15 are data packets; they are only written when data recording allows it
		    	if ((packetType != IVHost.CONTENTTYPE_DATA && packetType != IVHost.CONTENTTYPE_DATA3) || (recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))))
		    	{
					byte[] packetData = packet.getData();
			    	int packetSize = packet.getSize();
					if (packetSize>0)
					{
						int firstByte = packet.getFirstByte();

						if (packetType == IVHost.CONTENTTYPE_DATA || packetType == IVHost.CONTENTTYPE_DATA3)
						{
							// Each type branch repeats this anchoring because whichever packet is
							// written first fixes the file's zero point.
							if (!timecodeInitialized)
							{
								startTimecode = absTimecode;
								absTimecode = 0;
								timecodeInitialized = true;
							}

							if (timeCoordInfoPending)
							{
								byte[] coordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
								if (coordInfoPacket != null)
									dataTrack.addPacket(outRaf, coordInfoPacket, 0, coordInfoPacket.length, false, dataTrack.millisToTimecode(0));
								timeCoordInfoPending = false;
							}
							
							// Cue point timecodes are shifted by appendDurationMillis: with 60000
							// ms already in the file, a cue at 1500 is rewritten to 61500, while
							// the sample itself is still stored at 1500.
							AMFPacket subTimecodePacket = FLVUtils.updateOnCuePointTimecode(packet, absTimecode+appendDurationMillis);
							if (subTimecodePacket != null)
							{
								packetData = subTimecodePacket.getData();
								packetSize = subTimecodePacket.getSize();
							}
							
							dataTrack.addPacket(outRaf, packetData, 0, packetSize, false, dataTrack.millisToTimecode(absTimecode));
							if (absTimecode>duration)
								duration = absTimecode;
						}
						else if (packetType == IVHost.CONTENTTYPE_AUDIO)
						{
							int codecType = FLVUtils.getAudioCodec(firstByte);
							if (codecType == IVHost.CODEC_AUDIO_AAC || codecType == IVHost.CODEC_AUDIO_MP3)
							{
								if (packetSize>=2)
								{
									int secondByte = packet.getSecondByte();
									// AAC: only raw frames are written
									if (codecType == IVHost.CODEC_AUDIO_AAC && secondByte != 1)
										continue;
								}
								// Applied after the AAC filter, so it drops any raw AAC or MP3
								// frame until a video key frame arrives.
								if (skipAudioUntilKeyFrame)
									continue;

								if (!timecodeInitialized)
								{
									startTimecode = absTimecode;
									absTimecode = 0;
									timecodeInitialized = true;
								}
								
								// The first audio sample is forced to 0 even when another type
								// anchored the timeline: if video anchored at 5000, audio at 5020
								// is stored at 0 and audio at 5040 at 40.
								if (firstAudioPacket)
								{
									absTimecode = 0;
									firstAudioPacket = false;
								}
								
								// The payload skips the tag header, so the sample length shrinks
								// by the same amount.
								audioTrack.addPacket(outRaf, packetData, audioHeaderSize, packetSize - audioHeaderSize, false, audioTrack.millisToTimecode(absTimecode));
								if (absTimecode>duration)
									duration = absTimecode;
							}
							else if (audioCodecWarned)
							{
								String audioCodecName = MediaUtils.audioCodecTypeToString(codecType);
								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence("", -24 - -30)+audioCodecName);
								audioCodecWarned = false;
							}
						}
						else if (packetType == IVHost.CONTENTTYPE_VIDEO)
						{
							int codecType = FLVUtils.getVideoCodec(firstByte);
							if (codecType == IVHost.CODEC_VIDEO_H264)
							{
								if (packetSize>=2)
								{
									int secondByte = packet.getSecondByte();
									// skip control frames and anything that is not an AVC NALU packet
									if ((packetSize == 2 && (firstByte&0x50)==80 && (secondByte==0 || secondByte==1)) || (codecType == IVHost.CODEC_VIDEO_H264 && secondByte != 1))
										continue;
								}
								
								// The FLV frame type nibble decides the key-frame flag passed to
								// the track as a sync sample.
								boolean iframe = (FLVUtils.getFrameType(firstByte)==FLVUtils.FLV_KFRAME);
								// While waiting, non-key frames are dropped and the first key
								// frame opens the video timeline.
								if (waitForVideoKeyFrame && !keyFrameSeen)
								{
									if (iframe)
									{
										keyFrameSeen = true;
										skipAudioUntilKeyFrame = false;						
									}
									else
										continue;
								}

								if (!timecodeInitialized)
								{
									startTimecode = absTimecode;
									absTimecode = 0;
									timecodeInitialized = true;
								}
								
								if (firstVideoPacket)
								{
									absTimecode = 0;
									firstVideoPacket = false;
								}

								long compositionOffset = 0;
								// A size above 5 guarantees the 3 composition-time bytes are
								// present.
								if (codecType==IVHost.CODEC_VIDEO_H264 && packetSize>5)
								{
									long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
									if (timecodeOffset != 0)
									{
										long scaledTcOff = absTimecode+timecodeOffset;
										long scaledTcAbs = absTimecode;
										// The offset is converted as the difference of two track
										// timecodes: with absTimecode 40 and an offset of 80 ms it
										// is millisToTimecode(120) minus millisToTimecode(40).
										compositionOffset = videoTrack.millisToTimecode(scaledTcOff)-videoTrack.millisToTimecode(scaledTcAbs);
									}
								}

								videoTrack.addPacket(outRaf, packetData, videoHeaderSize, packetSize - videoHeaderSize, iframe,
									videoTrack.millisToTimecode(absTimecode), compositionOffset);
								
								if (absTimecode>duration)
									duration = absTimecode;
							}
							else if (videoCodecWarned)
							{
								String videoCodecName = MediaUtils.videoCodecTypeToString(codecType);
								WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.concat(909 / 200, "")+videoCodecName);
								videoCodecWarned = false;
							}
						}
					}

				}
			}
			
			if (streamsStop)
			{
				// Both finalizing calls run while the output and temp files are still open, before
				// the closes below.
				QTWriterUtils.flush(outRaf, tmpOutRaf, writerContext);
				QTWriterUtils.writeMOOVAtom(outRaf, writerContext);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the current batch, but the files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.concat(382 / 84, "")+outFile.getPath()+Base64.subSequence("", 53 * 17)+e.toString());
			e.printStackTrace();
		}

		// close the raf
		if (outRaf!=null)
		{
			// Close failures are ignored so that the second file is always closed too.
			try{outRaf.close();}catch (Exception e) {}
			outRaf = null;
		}
		
		if (tmpOutRaf!=null)
		{
			try{tmpOutRaf.close();}catch (Exception e) {}
			tmpOutRaf = null;
		}
		
		if (streamsStop)
		{
			// At stop the temp file has served its purpose and is removed whether or not writing
			// succeeded.
			try{if (tmpFile.exists()) tmpFile.delete();}catch (Exception e) {}

			if (stream != null && notifyWriteComplete)
			{
				// notifyWriteComplete is reset at every stream start and cleared here, so each
				// recording notifies at most once.
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}
	
	public boolean isVersionFile()
	{
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(FileChunk.concat(11 * 31, "")+describeClient()+"");
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
	    if (debugLogging)
	    	WMSLoggerFactory.getLogger(null).info(FileChunk.concat(123 + 15, "")+describeClient()+Base64.subSequence("", 99 + 91)+versionFile);
		this.versionFile = versionFile;
	}
	
	public void putMetaData(String key, AMFData amfData)
	{
		extraMetadata.put(key, amfData);
	}
	
	/**
	 * Read only on stream-start calls and during packet filtering, so set it before the recording
	 * begins.
	 */
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Measured from the file's own zero point; time already in an appended file is not included.
	 */
	public long getDuration()
	{
		return duration;
	}

	/**
	 * The first write reloads this from the stream properties, using the current value as the
	 * default.
	 */
	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
