/*
 * Estimates a stream's audio and video bitrates from incoming packets, or takes them from
 * onMetaData datarate values when those appear. handlePacket routes audio and video packets to
 * separate CalculatorValues, skipping codec config packets, and sends data packets to
 * inspectOnMetaData. The calculating flag turns off once both metadata rates are known or enough
 * wall-clock time has passed. init should run first so that property overrides reach the per-type
 * duration limits.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

/**
 * Calculates the bitrate of incoming packets as needed.
 */
public class TranscoderSessionBitrateCalculator
{
	/**
	 * Helper class to hold individual calculation values and performs calculation on incoming packets.
	 */
	class CalculatorValues
	{
		/** The first timecode. */
		long firstTimecode = -1;
		
		/** The last timecode. */
		long lastTimecode = -1;
		
		/** The last size. */
		int lastSize = -1;
		
		/** The total bytes. */
		long totalBytes = -1;
		
		/** The total duration. */
		long totalDuration = -1;
		
		/** The default duration. */
		int defaultDuration = 30;
		
		/** The max duration. */
		int maxDuration = 1000;
		
		/** The key. */
		String key = "";
		
		/**
		 * Handle packet.
		 *
		 * @param stream the stream
		 * @param packet the packet
		 */
		public void handlePacket(IMediaStream stream,AMFPacket packet)
		{
			long timecode = packet.getAbsTimecode();
			int size = packet.getSize();
			
			// A packet's duration is the gap to the next packet, so each packet's size is added
			// only when the following packet arrives; the first packet only sets the reference
			// timecode.
			if (firstTimecode < 0)
				firstTimecode = timecode;
			else
			{
				long duration = timecode-lastTimecode;
				// Out-of-range gaps are replaced rather than dropped. With the defaults of 30 and
				// 1000, timecodes 0, 40, 2000 add 40 and then 30, not 1960.
				if (duration < 0)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				
				totalDuration += duration;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		}
		
		/**
		 * Gets the bitrate.
		 *
		 * @return the bitrate
		 */
		public long getBitrate()
		{
			// Result is bits per second, since totalDuration is in milliseconds. For example,
			// 12500 bytes over 1000 ms gives 12500*8*1000/1000 = 100000. Before any duration is
			// summed, the result is 0.
			if (totalDuration > 0)
				return (totalBytes*8*1000)/totalDuration;
			return 0;
		}
	}

	/** The calculating. */
	protected boolean calculating = true;
	protected long startTimecode = -1;
	
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;

	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;

	public TranscoderSessionBitrateCalculator()
	{
	}
	
	/**
	 * Initialize the calculator.
	 *
	 * @param transcoder the transcoder
	 * @param srcStream the src stream
	 */
	public void init(LiveStreamTranscoder transcoder,TranscoderStream srcStream)
	{
		WMSProperties props = transcoder.getProperties();
		
		// Each property lookup receives the current field value as its fallback, so the defaults
		// above apply unless configured.
		bitrateCalculatorDuration = props.getPropertyInt(FileChunk.concat(35*45, ""), bitrateCalculatorDuration);

		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(FileChunk.concat(54+102, ""), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.subSequence("", -47 - -34), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.subSequence("", 10 - -33), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(FileChunk.concat(177/31, ""), bitrateCalculatorMaxVideoDuration);

		String baseKey = transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = baseKey+FileChunk.concat(-5 - -13, "");
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = baseKey+Base64.subSequence("", -47-28);
	}

	public void inspectOnMetaData(IMediaStream stream,AMFPacket packet)
	{
		OnMetadataBasic metaData = FLVUtils.getOnMetadataData(packet);
		if (metaData != null)
		{
			if (metaData.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// Metadata rates are scaled by 1024. A datarate of 128 becomes 131072, and from
				// then on getAudioBitrate returns this value instead of the measured one.
				audioDataRate = (int)(metaData.audiodatarate*1024);
			}
			if (metaData.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(metaData.videodatarate*1024);
			}
		}
	}
	
	/**
	 * Handle packet.
	 *
	 * @param stream the stream
	 * @param packet the packet
	 */
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		long now = System.currentTimeMillis();
		
		// Wall-clock start of measurement, set by the first packet of any type.
		if (startTimecode < 0)
			startTimecode = now;
		
		switch(packet.getType())
		{
			case IVHost.CONTENTTYPE_AUDIO:
				// Codec config packets are skipped so their size does not skew the measured rate.
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;
				
			case IVHost.CONTENTTYPE_VIDEO:
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;
				
			case IVHost.CONTENTTYPE_DATA:
				inspectOnMetaData(stream, packet);
				break;
		}
		
		// Once both metadata rates are seen, or more than bitrateCalculatorDuration ms (3000 by
		// default) of wall-clock time has passed, measurement is reported as finished. Only
		// setCalculating can turn it back on.
		if ((haveAudioDataRate && haveVideoDataRate) || (now-startTimecode > bitrateCalculatorDuration))
			calculating = false;
	}
	
	/**
	 * Checks if is calculating.
	 *
	 * @return true, if is calculating
	 */
	public boolean isCalculating()
	{
		return calculating;
	}
	/**
	 * Sets the calculating.
	 *
	 * @param calculating the new calculating
	 */
	
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		// A metadata rate, when present, takes priority over the measured value.
		if (haveVideoDataRate)
			return videoDataRate;
		else
			return videoValues.getBitrate();
	}
	
	public long getAudioBitrate()
	{
		if (haveAudioDataRate)
			return audioDataRate;
		else
			return audioValues.getBitrate();
	}
}
