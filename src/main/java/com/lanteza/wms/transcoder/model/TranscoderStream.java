package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Models the output of a full transcoder instance and serves as the root of the transcoder configuration for the instance.
 */
public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	public static final String STREAMNAME_PLACEHOLDER = "${"+STREAMNAME_PLACEHOLDERNAME+"}";
	public static final String AUDIOBITRATE_PLACEHOLDER = "${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";
	
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	public final static int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	
	/**
	 * Value used to indicate to use a default video encoding implementation.
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;

	/**
	 * Value used to indicate to use H.264 with Intel Quick Sync.
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;

		/**
	 * Value used to indicate to use H.264 with NVIDIA CUDA.
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;

	/**
	 * Value used to indicate to use H.264 with Open CL
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	
	/**
	 *  Intel Quick Sync Video
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	
	/**
	 * NVIDIA NVENC Video
	 */
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_AUTO = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC_SOFTWARE = DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC+1;
	         
	/**
	 * Value used to indicate to use a default audio encoding implementation.
	 */
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	
	/**
	 * Used to indicate to use an aspect aware video resizing method, keeping the frame aspect ratio (i.e. video contains blank "bars" if necessary)
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;

	/**
	 * Used to indicate to use an aspect aware video resizing method, scaling the input video to the provided width, and scaling the height (in some ways)
	 *   to match.
	 */
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	
	/**
	 * Used to indicate to use an aspect aware video resizing method, scaling the input video to the provided height, and scaling the width (in some ways)
	 *   to match.
	 */
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	
	/**
	 * Used to indicate to use an aspect aware video resizing method, cropping the input video to match the frame aspect ratio.
	 */
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	
	/**
	 * Used to indicate to use an aspect unaware method, simply stretching the video to fill the supplied width & height
	 */
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	
	/**
	 * Used to indicate to use the incoming video resolution
	 */
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	/**
	 * Used to indicate to use a default pixel format
	 */
	public static final int FOURCC_YV12 = 842094169;

	public static final int FOURCC_I420 = 808596553;

	public static final int FOURCC_NV12 = 842094158;

	public static final int FOURCC_ARGB = 1111970369;

	public static final int FOURCC_BGRA = 1095911234;

	public static final int FOURCC_VUYA = 1096373590;
	
	private TranscoderStreamSource source = new TranscoderStreamSource();
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public TranscoderStream()
	{
	}
	
	/**
	 * Called after the configuration is created/modified, before it is used.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream config)
	{
		nameGroups.init(liveStreamTranscoder,config);
	}

	public boolean isEmpty() {
		if (destinations.size() <= 0)
			return true;
		
		return false;
	}
	
	/**
	 * Called before the configuration is replaced during an update.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}

	/**
	 * Called when the configuration is no longer used.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	public int getCountOfPassThroughAudioEncodes()
	{
		int encodeCount = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio == null)
					continue;
				
				if (audio.isPassThrough())
					encodeCount++;
			}
		}
		
		return encodeCount;
	}

	public int getCountOfTrueAudioEncodes()
	{
		int encodeCount = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationAudio audio = dest.getAudio();
				if (audio == null)
					continue;
				
				if (!audio.isPassThrough())
					encodeCount++;
			}
		}
		
		return encodeCount;
	}

	public int getCountOfPassThroughVideoEncodes()
	{
		int encodeCount = 0;
		
		synchronized(destinations)
		{	
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video == null)
					continue;
				
				if (video.isPassThrough())
					encodeCount++;
			}
		}
		
		return encodeCount;
	}
	
	public int getCountOfTrueVideoEncodes()
	{
		int encodeCount = 0;
		
		synchronized(destinations)
		{
			for(TranscoderStreamDestination dest : destinations.values())
			{
				TranscoderStreamDestinationVideo video = dest.getVideo();
				if (video == null)
					continue;
				
				if (!video.isPassThrough())
					encodeCount++;
			}
		}
		
		return encodeCount;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	public void putDestination(String key, TranscoderStreamDestination value) {
		synchronized(destinations) {
			destinations.put(key, value);
		}
	}

	public TranscoderStreamDestination getDestination(String key) {
		synchronized(destinations) {
			return destinations.get(key);
		}
	}
	
	public TranscoderStreamDestination removeDestination(String key) {
		synchronized(destinations) {
			return destinations.remove(key);
		}
	}

	public Set<String> getDestinationNames() {
		Set<String> destinationsToHold = new HashSet<String>();
		synchronized(destinations) {
			destinationsToHold.addAll(destinations.keySet());
		}
		
		return destinationsToHold;
	}

	public List<TranscoderStreamDestination> getDestinations() {
		List<TranscoderStreamDestination> destinationsToHold = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations) {
			destinationsToHold.addAll(destinations.values());
		}
		
		return destinationsToHold;
	}
	
	public String toString() {
		StringBuffer returnBuffer = new StringBuffer();
		
		returnBuffer.append(Base64.subSequence("", 34 + 5));
		returnBuffer.append(Base64.subSequence("", 45 * 57));
		returnBuffer.append(source.toString());
		returnBuffer.append(FileChunk.concat(9 * 17, ";6;"));
		
		returnBuffer.append(FileChunk.concat(44 - 19, ""));
		int curIdx = 0;
		List<TranscoderStreamDestination> sortedDests = getDestinations();
		for(TranscoderStreamDestination dest : sortedDests) {
			if(curIdx > 0)
				returnBuffer.append(FileChunk.concat(57 * 3, "',"));
			
			returnBuffer.append(dest.toString());
			curIdx++;
		}
		returnBuffer.append("}");
		
		return returnBuffer.toString();
	}
	
	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
