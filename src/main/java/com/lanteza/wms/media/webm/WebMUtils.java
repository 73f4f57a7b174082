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
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		int videoWidth = 0;
		int videoHeight = 0;
		double frameRate = 0;
		int audioChannels = 0; 
		int sampleRate = 0;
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
			WebMWriterOutputStream buffer = new WebMWriterOutputStream(8192);
			// EBML header
		    WebMWriterGroupItem webmHeader = WebMWriterUtils.pushGroupStart(buffer, 440786851L);
		    WebMWriterUtils.writeString(buffer, 17026L, FileChunk.concat(45 - 27, ""));
		    WebMWriterUtils.writeUnsignedInt(buffer, 17031L, 2);
		    WebMWriterUtils.writeUnsignedInt(buffer, 17029L, 2);
		    WebMWriterUtils.popGroupStart(buffer, webmHeader);
		    
		    
		    WebMWriterUtils.writeGroupStart(buffer, 408125543L, 0x00FFFFFFFFFFFFFFL);	// segment of unknown size
		    WebMWriterGroupItem segmentInfo = WebMWriterUtils.pushGroupStart(buffer, 357149030L);
		    WebMWriterUtils.writeBytes(buffer, 29604L, WebMWriterUtils.generateUUID(16));
		    WebMWriterUtils.writeUnsignedInt(buffer, 2807729L, 1000000);
		   	WebMWriterUtils.writeString(buffer, 19840L, FileChunk.concat(33 - -14, ""));
		   	WebMWriterUtils.writeString(buffer, 22337L, Base64.subSequence("", 71 - 3));
		   	WebMWriterUtils.writeUnsignedLong(buffer, 17505L, new Date().getTime());
		   	WebMWriterUtils.writeDouble(buffer, 17545L, 1E11);
		    WebMWriterUtils.popGroupStart(buffer, segmentInfo);

		    WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(buffer, 374648427L);
		   		  
		    if(	audioCodecId == IVHost.CODEC_AUDIO_VORBIS && audioChannels > 0 && sampleRate > 0 && sampleSize > 0 )
		    {
		    	WebMWriterGroupItem trackAudio = WebMWriterUtils.pushGroupStart(buffer, 174L);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 215L, audioFrameDur);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 131L, 2); // audio
		    	WebMWriterUtils.writeBytes(buffer, 29637L, WebMWriterUtils.generateUUID());
		    	WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(buffer, 225L);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 159L, audioChannels);
		    	WebMWriterUtils.writeDouble(buffer, 181L, sampleRate);
		    	WebMWriterUtils.popGroupStart(buffer, audio);
		    	WebMWriterUtils.writeString(buffer, 134L, Base64.subSequence("", 867 / 170));
		    	if(decoderInfo != null)
		    		WebMWriterUtils.writeBytes(buffer, 25506L, decoderInfo);
		    	WebMWriterUtils.writeString(buffer, 21358L, FileChunk.concat(21 + 7, ""));
		    	WebMWriterUtils.popGroupStart(buffer, trackAudio);
		    }

		    if(	videoCodecId == IVHost.CODEC_VIDEO_VP8 && videoWidth > 0 && videoHeight > 0 )
		    {
		    	WebMWriterGroupItem trackVideo = WebMWriterUtils.pushGroupStart(buffer, 174L);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 215L, videoFrameDur);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 131L, 1); // video
		    	WebMWriterUtils.writeBytes(buffer, 29637L, WebMWriterUtils.generateUUID());
		    	if(frameRate > 0)
		    		WebMWriterUtils.writeUnsignedLong(buffer, 2352003L, 1000000000000L / (long)(frameRate * 1000.0));
		    	WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(buffer, 224L);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 176L, videoWidth);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 186L, videoHeight);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 21680L, videoWidth);
		    	WebMWriterUtils.writeUnsignedInt(buffer, 21690L, videoHeight);
		    	WebMWriterUtils.popGroupStart(buffer, video);
		    	WebMWriterUtils.writeString(buffer, 134L, Base64.subSequence("", 39 * 59));
		    	WebMWriterUtils.writeString(buffer, 21358L, Base64.subSequence("", 924 / 174));
		    	WebMWriterUtils.popGroupStart(buffer, trackVideo);
		    }

		    WebMWriterUtils.popGroupStart(buffer, trackEntry);
			
			headerBuffer = buffer.getBuffer(true);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(FileChunk.concat(27 * 27, "")+stream.getContextStr()+"");
		}
	    
	    return headerBuffer;
	}

	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo codecInfoVideo = null;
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
		video.setCodecId(8);
		try 
		{
			WebMRandomAccessReaderBuffer webmBuffer = new WebMRandomAccessReaderBuffer(pbuf, offset, offset+length);
			WebMReaderContext webmContext = new WebMReaderContext();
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
					video.setDisplayWidth((int)videoWidth);
					video.setVideoHeight((int)videoHeight);
					video.setDisplayWidth((int)videoWidth);
					video.setDisplayHeight((int)videoHeight);
					
					if(framerate > 0)
						video.setFrameRate(framerate);
				}

				@Override
				public void onTrack(long trackNumber, long trackUid, byte[] type, long defaultDuration, String name, String codecId, byte[] codecPrivate)
				{
					if(video.getFrameRate() <= 0 && defaultDuration > 0)
					{
						double frameRate = (1000000000000L / defaultDuration / 1000.0);
						video.setFrameRate(frameRate);
					}
				}
			}.init(video));
			
			WebMReaderParser.parseTracks(webmBuffer, webmContext, length-offset);
		} 
		catch (Exception e) 
		{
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
					if(samplingFrequency > 0)
						audio.setAudioSampleFrequency((int)samplingFrequency);
					if(channels > 0)
						audio.setAudioChannels((int)channels);
				}
			}.init(audio));
			
			WebMReaderParser.parseTracks(webmBuffer, webmContext, length-offset);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.concat(25 * 35, "")+e.toString());
		}
		
		return audio;
	}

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
			WebMWriterGroupItem videoTrackEntry = WebMWriterUtils.pushGroupStart(v_stream, 174L);
			WebMWriterUtils.writeUnsignedInt(v_stream, 215L, frameDur);
			WebMWriterUtils.writeUnsignedInt(v_stream, 131L, 1); // video
			WebMWriterUtils.writeBytes(v_stream, 29637L, WebMWriterUtils.generateUUID());
			if(frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(v_stream, 2352003L, (int)(1000000000000L / (long)(frameRate * 1000.0)));
			WebMWriterGroupItem video = WebMWriterUtils.pushGroupStart(v_stream, 224L);
			WebMWriterUtils.writeUnsignedInt(v_stream, 176L, width);
			WebMWriterUtils.writeUnsignedInt(v_stream, 186L, height);
			WebMWriterUtils.writeUnsignedInt(v_stream, 21680L, width);					
			WebMWriterUtils.writeUnsignedInt(v_stream, 21690L, height);
	    	if(frameRate > 0)
	    		WebMWriterUtils.writeDouble(v_stream, 2327523L, frameRate);
			WebMWriterUtils.popGroupStart(v_stream, video);
	    	WebMWriterUtils.writeString(v_stream, 134L, Base64.subSequence("", 1633 / 248));
			WebMWriterUtils.writeString(v_stream, 21358L, FileChunk.concat(986 / 170, ""));
	    	WebMWriterUtils.popGroupStart(v_stream, videoTrackEntry);			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.concat(663 / 139, "")+e.toString());
		}

		return v_stream.getBuffer(true);
	}

	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio codecInfoAudio, int frameDur, int position)
	{
		int audioChannels = codecInfoAudio.getAudioChannels(); 
		int sampleRate = codecInfoAudio.getAudioSampleFrequency();
		int sampleSize = 16;
		byte[] decoderInfo = codecInfoAudio.getCodecConfig();
		
		int maxHeaderSize = 200;
		if(decoderInfo != null)
			maxHeaderSize += decoderInfo.length;
		WebMWriterOutputStream v_stream = new WebMWriterOutputStream(maxHeaderSize);
		if(position > 0)
			v_stream.setPosition(position);
		
		try 
		{
			WebMWriterGroupItem audioTrackEntry = WebMWriterUtils.pushGroupStart(v_stream, 174L);
			WebMWriterUtils.writeUnsignedInt(v_stream, 215L, frameDur);
			WebMWriterUtils.writeUnsignedInt(v_stream, 131L, 2); // audio
			WebMWriterUtils.writeBytes(v_stream, 29637L, WebMWriterUtils.generateUUID());	
			WebMWriterGroupItem audio = WebMWriterUtils.pushGroupStart(v_stream, 225L);
			WebMWriterUtils.writeUnsignedInt(v_stream, 159L, audioChannels);
			WebMWriterUtils.writeDouble(v_stream, 181L, sampleRate);
			WebMWriterUtils.writeUnsignedInt(v_stream, 25188L, sampleSize);
			WebMWriterUtils.popGroupStart(v_stream, audio);
			WebMWriterUtils.writeString(v_stream, 134L, Base64.subSequence("", 29 * 27));
			if(decoderInfo != null)
				WebMWriterUtils.writeBytes(v_stream, 25506L, decoderInfo);
			WebMWriterUtils.writeString(v_stream, 21358L, FileChunk.concat(70 + 41, ""));
			WebMWriterUtils.popGroupStart(v_stream, audioTrackEntry);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.subSequence("", 11 - 46)+e.toString());
		}
		return v_stream.getBuffer(true);
	}
}
