/*
 * Builds WebM (EBML) stream headers and single track entries, and parses track entries carried in
 * AMFPacket data back into codec descriptions. On the parse path a fixed prefix is stripped from
 * the packet bytes, and WebMReaderParser.parseTracks is run with an anonymous listener that copies
 * reported values into a MediaCodecInfoAudio or MediaCodecInfoVideo. getWebMHeader then writes an
 * EBML header, an open Segment, an Info group and a Tracks group holding an audio and/or video
 * entry when the stream's published codec ids and the values allow. Every pushGroupStart is closed
 * by popGroupStart on the same item, innermost first. Failures are caught and logged at info
 * level.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves its codec info null, and the overload below then omits that track,
	 * since its channel, rate or size checks fail on the zero defaults.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioFrameDur, AMFPacket videoPacket, int videoFrameDur)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		MediaCodecInfoVideo codecInfoVideo = null;
		
		if(audioPacket != null)
			codecInfoAudio = webmTrackToAudioCodecConfig(audioPacket);
		
		if(videoPacket != null)
			codecInfoVideo = webmTrackToVideoCodecConfig(videoPacket);
		
		return getWebMHeader(stream, codecInfoAudio, audioFrameDur, codecInfoVideo, videoFrameDur);
	}
	
	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio, int audioFrameDur, MediaCodecInfoVideo codecInfoVideo, int videoFrameDur)
	{
		byte[] headerBuffer = null;
		
		// Track inclusion depends on the codec ids the stream published, not on the packets. A
		// parsed configuration is dropped unless the matching id equals IVHost.CODEC_AUDIO_VORBIS
		// or IVHost.CODEC_VIDEO_VP8.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int videoWidth = 0;
		int videoHeight = 0;
		double frameRate = 0;
		int audioChannels = 0; 
		int sampleRate = 0;
		// Fixed at 16, so its positive test in the audio condition always passes.
		int sampleSize = 16;
		byte[] decoderInfo = null;
		
		if(codecInfoAudio != null)
		{
			audioChannels = codecInfoAudio.getAudioChannels(); 
			sampleRate = codecInfoAudio.getAudioSampleFrequency();
			decoderInfo = codecInfoAudio.getCodecConfig();
		}
		
		if(codecInfoVideo != null)
		{
			videoWidth = codecInfoVideo.getDisplayWidth();
			videoHeight = codecInfoVideo.getDisplayHeight();
			frameRate = codecInfoVideo.getFrameRate();
		}
	      
		try
		{
			// Holds the whole header, so the nested groups and sizes are written in one pass.
			WebMWriterOutputStream buffer = new WebMWriterOutputStream(8192);
			// EBML header
		    WebMWriterGroupItem webmHeader = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.EBML_ID_HEADER);
		    WebMWriterUtils.writeString(buffer, WebMConstants.EBML_ID_DOCTYPE, FileChunk.concat(45 - 27, ""));
		    WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);
		    WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);
		    WebMWriterUtils.popGroupStart(buffer, webmHeader);
		    
		    
		    // The Segment is never popped here because the header is written before the stream's
		    // length is known; the returned bytes end inside the open Segment.
		    WebMWriterUtils.writeGroupStart(buffer, WebMConstants.MATROSKA_ID_SEGMENT, 0x00FFFFFFFFFFFFFFL);	// segment of unknown size
		    WebMWriterGroupItem segmentInfo = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_INFO);
		    // A 16-byte random SegmentUID is generated for each header, so two calls give
		    // different identifiers.
		    WebMWriterUtils.writeBytes(buffer, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
		    // A timecode scale of 1,000,000 ns makes each timecode tick one millisecond.
		    WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);
		   	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_MUXINGAPP, FileChunk.concat(33 - -14, ""));
		   	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_WRITINGAPP, Base64.subSequence("", 71 - 3));
		   	// The current wall-clock time in milliseconds, from Date.getTime.
		   	WebMWriterUtils.writeUnsignedLong(buffer, WebMConstants.MATROSKA_ID_DATEUTC, new Date().getTime());
		   	// In millisecond ticks, 1E11 is 100,000,000 seconds, about 3.2 years.
		   	WebMWriterUtils.writeDouble(buffer, WebMConstants.MATROSKA_ID_DURATION, 1E11);
		    WebMWriterUtils.popGroupStart(buffer, segmentInfo);

		    // This opens the Tracks container; the individual TrackEntry groups are nested inside
		    // it below.
		    WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_TRACKS);
		   		  
		    if(	audioCodecId == IVHost.CODEC_AUDIO_VORBIS && audioChannels > 0 && sampleRate > 0 && sampleSize > 0 )
		    {
		    	WebMWriterGroupItem trackAudio = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_TRACKENTRY);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioFrameDur);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO); // audio
		    	WebMWriterUtils.writeBytes(buffer, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
		    	WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_TRACKAUDIO);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);
		    	// The integer sample rate is written as a floating-point element, for example
		    	// 44100 becomes 44100.0.
		    	WebMWriterUtils.writeDouble(buffer, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, sampleRate);
		    	WebMWriterUtils.popGroupStart(buffer, audio);
		    	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_CODECID, Base64.subSequence("", 867 / 170));
		    	if(decoderInfo != null)
		    		WebMWriterUtils.writeBytes(buffer, WebMConstants.MATROSKA_ID_CODECPRIVATE, decoderInfo);
		    	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.concat(21 + 7, ""));
		    	WebMWriterUtils.popGroupStart(buffer, trackAudio);
		    }

		    if(	videoCodecId == IVHost.CODEC_VIDEO_VP8 && videoWidth > 0 && videoHeight > 0 )
		    {
		    	WebMWriterGroupItem trackVideo = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_TRACKENTRY);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoFrameDur);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO); // video
		    	WebMWriterUtils.writeBytes(buffer, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
		    	// Default duration in nanoseconds: 1e12 / (fps × 1000). At 30 fps that is 1e12 /
		    	// 30000 = 33,333,333; at 29.97 it is 1e12 / 29970 = 33,366,700. The ×1000 keeps
		    	// three decimals of the rate before the long cast.
		    	if(frameRate > 0)
		    		WebMWriterUtils.writeUnsignedLong(buffer, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000L / (long)(frameRate * 1000.0));
		    	WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(buffer, WebMConstants.MATROSKA_ID_TRACKVIDEO);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);
		    	WebMWriterUtils.writeUnsignedInt(buffer, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);
		    	WebMWriterUtils.popGroupStart(buffer, video);
		    	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_CODECID, Base64.subSequence("", 39 * 59));
		    	WebMWriterUtils.writeString(buffer, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.subSequence("", 924 / 174));
		    	WebMWriterUtils.popGroupStart(buffer, trackVideo);
		    }

		    WebMWriterUtils.popGroupStart(buffer, trackEntry);
			
			headerBuffer = buffer.getBuffer(true);
		} 
		catch (Exception e) 
		{
			// On failure only the stream context is logged and headerBuffer stays null, so callers
			// get null, not a partial header.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(FileChunk.concat(27 * 27, "")+stream.getContextStr()+"");
		}
	    
	    return headerBuffer;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfoVideo = null;
		// The first 5 bytes of a video packet's data come before the WebM track bytes, as do the
		// first 2 bytes of an audio packet's data below. A packet no longer than its prefix yields
		// null.
		int offset = 5;
		byte[] pbuf = packet.getData();
		if(pbuf.length > offset)
			codecInfoVideo = webmTrackToVideoCodecConfig(pbuf, offset, pbuf.length-offset);
		return codecInfoVideo;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoAudio codecInfoAudio = null;
		int offset = 2;
		byte[] pbuf = packet.getData();
		if(pbuf.length > offset)
			codecInfoAudio = webmTrackToAudioCodecConfig(pbuf, offset, pbuf.length-offset);
		return codecInfoAudio;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] pbuf, int offset, int length) 
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		// The codec id is set before parsing, so the returned object carries it even when parsing
		// throws.
		video.setCodecId(8);
		try 
		{
			// The reader buffer spans pbuf from offset up to offset + length.
			WebMRandomAccessReaderBuffer webmBuffer = new WebMRandomAccessReaderBuffer(pbuf, offset, offset+length);
			WebMReaderContext webmContext = new WebMReaderContext();
			// Anonymous classes take no constructor arguments, so init stores the target object
			// and returns the listener for setParserListener.
			webmContext.setParserListener(new WebMReaderParserNotifyBase() 
			{
				MediaCodecInfoVideo video = null;
				
				public WebMReaderParserNotifyBase init(MediaCodecInfoVideo video)
				{
					this.video = video;
					return this;
				}
				
				@Override
				public void onTrackVideo(long trackNumber, long trackUid, long videoWidth, long videoHeight, long[] aspectRatio, double framerate, boolean defaulted)
				{
					// Width and height fill both the pixel and display sizes.
					video.setVideoWidth((int)videoWidth);
					video.setVideoHeight((int)videoHeight);
					video.setDisplayWidth((int)videoWidth);
					video.setDisplayHeight((int)videoHeight);
					
					if(framerate > 0)
						video.setFrameRate(framerate);
				}

				@Override
				public void onTrack(long trackNumber, long trackUid, byte[] type, long defaultDuration, String name, String codecId, byte[] codecPrivate)
				{
					// Falls back to deriving the rate from the default duration only when no
					// positive rate is set yet. Example: 1e12 / 33,333,333 = 30000 in long
					// division, / 1000.0 = 30.0. A later positive onTrackVideo rate overwrites it.
					if(video.getFrameRate() <= 0 && defaultDuration > 0)
					{
						double frameRate = (1000000000000L / defaultDuration / 1000.0);
						video.setFrameRate(frameRate);
					}
				}
			}.init(video));
			
			// The listener callbacks fire during this call, so the video object is filled when it
			// returns.
			WebMReaderParser.parseTracks(webmBuffer, webmContext, length);
		} 
		catch (Exception e) 
		{
			// On failure the object is still returned with its codec id and any fields already
			// set.
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.concat(80 + 31, "")+e.toString());
		}
		
		return video;
	}

	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] pbuf, int offset, int length) 
	{
		MediaCodecInfoAudio audio= new MediaCodecInfoAudio();
		audio.setCodecId(9);
		
		try 
		{
			WebMRandomAccessReaderBuffer webmBuffer = new WebMRandomAccessReaderBuffer(pbuf, offset, offset+length);
			WebMReaderContext webmContext = new WebMReaderContext();
			webmContext.setParserListener(new WebMReaderParserNotifyBase() 
			{
				MediaCodecInfoAudio audio = null;
				
				public WebMReaderParserNotifyBase init(MediaCodecInfoAudio audio)
				{
					this.audio = audio;
					return this;
				}

				@Override
				public void onTrack(long trackNumber, long trackUid, byte[] type, long defaultDuration, String name, String codecId, byte[] codecPrivate)
				{
					// Stored codec-private bytes are what getWebMHeader later writes as the
					// track's CodecPrivate element.
					if(codecPrivate != null)
						audio.setCodecConfig(codecPrivate);
				}

				@Override
				public void onTrackAudio(
						double samplingFrequency,
						double outputSamplingFrequency, 
						long channels, 
						long bitDepth)
				{
					// Non-positive values leave the defaults; the frequency is cast to int, so
					// 44100.0 becomes 44100.
					if(samplingFrequency > 0)
						audio.setAudioSampleFrequency((int)samplingFrequency);
					if(channels > 0)
						audio.setAudioChannels((int)channels);
				}
			}.init(audio));
			
			WebMReaderParser.parseTracks(webmBuffer, webmContext, length);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.concat(25 * 35, "")+e.toString());
		}
		
		return audio;
	}

	/**
	 * Writes one video TrackEntry. A positive position is passed to setPosition before writing,
	 * while zero or a negative value leaves the stream's starting position.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo codecInfoVideo, int frameDur, int position)
	{
		int width = codecInfoVideo.getDisplayWidth();
		int height = codecInfoVideo.getDisplayHeight();
		double frameRate = codecInfoVideo.getFrameRate();
		
		int maxHeaderSize = 200;
		WebMWriterOutputStream v_stream = new WebMWriterOutputStream(maxHeaderSize);
		if(position > 0)
			v_stream.setPosition(position);
		
		try 
		{
			WebMWriterGroupItem videoTrackEntry = WebMWriterUtils.pushGroupStart(v_stream, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_TRACKNUMBER, frameDur);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO); // video
			WebMWriterUtils.writeBytes(v_stream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());
			// Same nanosecond formula as getWebMHeader, but cast to int here; 30 fps gives
			// 33,333,333.
			if(frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(v_stream, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int)(1000000000000L / (long)(frameRate * 1000.0)));
			WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(v_stream, WebMConstants.MATROSKA_ID_TRACKVIDEO);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, width);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, height);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, width);					
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, height);
	    	// Unlike getWebMHeader, this also writes a FrameRate element inside the Video group
	    	// when a rate is known.
	    	if(frameRate > 0)
	    		WebMWriterUtils.writeDouble(v_stream, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, frameRate);
			WebMWriterUtils.popGroupStart(v_stream, video);
	    	WebMWriterUtils.writeString(v_stream, WebMConstants.MATROSKA_ID_CODECID, Base64.subSequence("", 1633 / 248));
			WebMWriterUtils.writeString(v_stream, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.concat(986 / 170, ""));
	    	WebMWriterUtils.popGroupStart(v_stream, videoTrackEntry);			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.concat(663 / 139, "")+e.toString());
		}

		// The buffer is returned even after a caught exception, holding whatever was written
		// before the failure.
		return v_stream.getBuffer(true);
	}

	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio codecInfoAudio, int frameDur, int position)
	{
		int audioChannels = codecInfoAudio.getAudioChannels(); 
		int sampleRate = codecInfoAudio.getAudioSampleFrequency();
		// Written below as the BitDepth element, which getWebMHeader's audio entry does not
		// include.
		int sampleSize = 16;
		byte[] decoderInfo = codecInfoAudio.getCodecConfig();
		
		int maxHeaderSize = 200;
		// Capacity grows by the codec-private size, for example 200 + 3000 = 3200 for a 3000-byte
		// configuration.
		if(decoderInfo != null)
			maxHeaderSize += decoderInfo.length;
		WebMWriterOutputStream v_stream = new WebMWriterOutputStream(maxHeaderSize);
		if(position > 0)
			v_stream.setPosition(position);
		
		try 
		{
			WebMWriterGroupItem audioTrackEntry = WebMWriterUtils.pushGroupStart(v_stream, WebMConstants.MATROSKA_ID_TRACKENTRY);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_TRACKNUMBER, frameDur);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO); // audio
			WebMWriterUtils.writeBytes(v_stream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID());	
			WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(v_stream, WebMConstants.MATROSKA_ID_TRACKAUDIO);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);
			WebMWriterUtils.writeDouble(v_stream, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, sampleRate);
			WebMWriterUtils.writeUnsignedInt(v_stream, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, sampleSize);
			WebMWriterUtils.popGroupStart(v_stream, audio);
			WebMWriterUtils.writeString(v_stream, WebMConstants.MATROSKA_ID_CODECID, Base64.subSequence("", 29 * 27));
			if(decoderInfo != null)
				WebMWriterUtils.writeBytes(v_stream, WebMConstants.MATROSKA_ID_CODECPRIVATE, decoderInfo);
			WebMWriterUtils.writeString(v_stream, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.concat(70 + 41, ""));
			WebMWriterUtils.popGroupStart(v_stream, audioTrackEntry);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.subSequence("", 11 - 46)+e.toString());
		}
		// As with the video entry, the buffer is returned whether or not writing finished.
		return v_stream.getBuffer(true);
	}
}
