/*
 * Represents one output rendition in a name group, keyed by destination name. It works out the
 * effective audio and video codec and fills its MediaListRendition with bitrate, codec id string
 * and frame size, taken from the stream destination config and the live transcoding session. A
 * configured codec of -1 takes values from the source instead. checkRediness records what is still
 * unknown in a shared readiness object and sets isAllReady once nothing is missing, after which
 * later calls return at once. The group replaces this member's lock with its own.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.vhost.IVHost;

public class TranscoderStreamNameGroupMember
{
	protected Object lock = new Object();

	protected String name = "";
	protected MediaListRendition mediaListRendition= new MediaListRendition();

	/**
	 * Both start true; the group's validateMembers clears them for disabled tracks, which makes
	 * the codec getters return -1 and skips that track in checkRediness.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	
	protected boolean isAllReady = false;

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Returns -1 when audio is off, when either destination lookup fails or when no audio config
	 * exists. The source codec it falls back to may itself be -1. Example: config -1 with an AAC
	 * source returns the AAC constant.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;

		if (isAudio)
		{
			TranscoderStreamDestination streamDest = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDest = transcodingSession.getSessionDestination(name);

			if (streamDest != null && sessionDest != null)
			{
				TranscoderStreamDestinationAudio streamAudio = streamDest.getAudio();
				if (streamAudio != null)
				{
					audioCodec = streamAudio.getCodec();
					// -1 means pass-through: use the source codec
					if (audioCodec == -1)
						audioCodec = transcodingSession.getSourceAudioCodec();
				}
			}
		}

		return audioCodec;
	}

	/**
	 * Mirrors getAudioCodec for video, with the same -1 cases.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;

		if (isVideo)
		{
			TranscoderStreamDestination streamDest = transcoderStream.getDestination(name);
			TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
			TranscoderSessionDestination sessionDest = transcodingSession.getSessionDestination(name);

			if (streamDest != null && sessionDest != null)
			{
				TranscoderStreamDestinationVideo streamVideo = streamDest.getVideo();
				if (streamVideo != null)
				{
					videoCodec = streamVideo.getCodec();

					// -1 means pass-through: use the source codec
					if (videoCodec == -1)
						videoCodec = transcodingSession.getSourceVideoCodec();
				}
			}
		}

		return videoCodec;
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness nameGroupRediness, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		synchronized (lock)
		{
			if (isAllReady)
				return;
		}
		
		TranscoderStreamDestination streamDest = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination sessionDest = transcodingSession.getSessionDestination(name);
		
		// If either destination is missing, nothing is set and no flag is raised, so this member
		// stays not ready without showing up in the readiness result.
		if (streamDest != null && sessionDest != null)
		{
			// Rendition name is the destination extension followed by the destination stream name.
			String suffix = sessionDest.getDstStreamExt()+""+sessionDest.getDstStreamName();
			mediaListRendition.setName(suffix);

			boolean isBitrateAudioError = false;
			boolean isCodecIDAudioError = false;
			
			boolean isCodecIDVideoError = false;
			boolean isBitrateVideoError = false;
			boolean isSizeError = false;
			
			if (streamDest.isEnable() && isAudio)
			{
				TranscoderStreamDestinationAudio streamAudio = streamDest.getAudio();
				
				if (streamAudio != null)
				{
					int audioOutCodec = streamAudio.getCodec();
					// Copy branch: bitrate comes from the source when known. The codec id comes
					// from the session's audio codec info for AAC or MP3, is built from the codec
					// number for other codecs, and is flagged missing when the source codec is -1.
					if (audioOutCodec == -1)
					{
						if (transcodingSession.isSourceAudioBitrateAvailable())
							mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
						else
							isBitrateAudioError = true;
						
						int copyAudioCodec = transcodingSession.getSourceAudioCodec();

						if (copyAudioCodec == -1)
							isCodecIDAudioError = true;
						else if (copyAudioCodec == IVHost.CODEC_AUDIO_AAC)
						{
							MediaCodecInfoAudio codecInfoAudio = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfoAudio != null)
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							else
								isCodecIDAudioError = true;
						}
						else if (copyAudioCodec == IVHost.CODEC_AUDIO_MP3)
						{
							MediaCodecInfoAudio codecInfoAudio = transcodingSession.getSessionAudio().getCodecInfo();
							if (codecInfoAudio != null)
								mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
							else
								isCodecIDAudioError = true;
						}
						else
						{
							MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(copyAudioCodec);
							mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
						}
					}
					else if (audioOutCodec == IVHost.CODEC_AUDIO_AAC || audioOutCodec == IVHost.CODEC_AUDIO_VORBIS)
					{
						int outBitrate = streamAudio.getBitrate();
						if (outBitrate > 0)
							mediaListRendition.setBitrateAudio(outBitrate);
						else
							isBitrateAudioError = true;

						MediaCodecInfoAudio codecInfoAudio = null;
						TranscoderSessionAudioEncode sessionAudioEncode = transcodingSession.getSessionAudio().getEncode(name);
						if (sessionAudioEncode != null)
							codecInfoAudio = sessionAudioEncode.getCodecInfo();

						if (codecInfoAudio != null)
							mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
						else
							isCodecIDAudioError = true;
					}
					else
					{
						int outBitrate = streamAudio.getBitrate();
						if (outBitrate > 0)
							mediaListRendition.setBitrateAudio(outBitrate);
						else
							isBitrateAudioError = true;

						MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
						codecInfoAudio.setCodecId(audioOutCodec);
						mediaListRendition.setAudioCodecId(codecInfoAudio.toCodecsStr());
					}
				}
			}

			if (streamDest.isEnable() && isVideo)
			{
				TranscoderStreamDestinationVideo streamVideo = streamDest.getVideo();

				// Unlike audio, a missing video config marks bitrate, codec id and size all
				// missing.
				if (streamVideo == null)
					isBitrateVideoError = isCodecIDVideoError = isSizeError = true;
				else
				{
					int videoOutCodec = streamVideo.getCodec();
					if (videoOutCodec == -1)
					{
						if (transcodingSession.isSourceVideoBitrateAvailable())
							mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
						else
							isBitrateVideoError = true;
						
						int copyVideoCodec = transcodingSession.getSourceVideoCodec();

						// Source codec unknown: codec id and size are missing; bitrate was judged
						// above.
						if (copyVideoCodec == -1)
							isCodecIDVideoError = isSizeError = true;
						else if (copyVideoCodec == IVHost.CODEC_VIDEO_H264)
						{
							MediaCodecInfoVideo codecInfoVideo = transcodingSession.getSessionVideo().getCodecInfo();
							if (codecInfoVideo != null)
							{
								mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
								mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
							}
							else
								isCodecIDVideoError = isSizeError = true;
						}
						else
						{
							MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
							codecInfoVideo.setCodecId(copyVideoCodec);
							mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
						}
					}
					else if (videoOutCodec == IVHost.CODEC_VIDEO_H264 || videoOutCodec == IVHost.CODEC_VIDEO_VP8)
					{
						int outBitrate = streamVideo.getBitrate();
						if (outBitrate > 0)
							mediaListRendition.setBitrateVideo(outBitrate);
						else
							isBitrateVideoError = true;

						MediaCodecInfoVideo codecInfoVideo = null;
						TranscoderSessionVideoEncode sessionVideoEncode = transcodingSession.getSessionVideo().getEncode(name);
						if (sessionVideoEncode != null)
							codecInfoVideo = sessionVideoEncode.getCodecInfo();
						
						if(codecInfoVideo != null)
						{
							mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
							mediaListRendition.setSize(codecInfoVideo.getDisplayWidth(), codecInfoVideo.getDisplayHeight());
						}
						else
							isCodecIDVideoError = isSizeError = true;
					}
					else
					{
						int outBitrate = streamVideo.getBitrate();
						if (outBitrate > 0)
							mediaListRendition.setBitrateVideo(outBitrate);
						else
							isBitrateVideoError = true;

						MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
						codecInfoVideo.setCodecId(videoOutCodec);
						mediaListRendition.setVideoCodecId(codecInfoVideo.toCodecsStr());
					}
				}
			}

			// Flags are only ever set to true, so one readiness object gathers gaps from all
			// members and a complete member cannot clear another's.
			if(isBitrateAudioError || isBitrateVideoError)
				nameGroupRediness.bitrateMissing = true;
			if(isCodecIDAudioError)
				nameGroupRediness.audioCodecIdMissing = true;
			if(isCodecIDVideoError)
				nameGroupRediness.videoCodecIdMissing = true;
			if(isSizeError)
				nameGroupRediness.sizeMissing = true;
			
			synchronized (lock)
			{
				// A disabled destination raises no flag, so it is marked ready at the first pass.
				if (!(isBitrateAudioError || isCodecIDAudioError || isBitrateVideoError || isCodecIDVideoError || isSizeError))
					isAllReady = true;
			}
		}
	}
	
	/**
	 * Swaps a fixed token in the member name for suffix.
	 */
	public String getName(String suffix)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.concat(27 * 61, "") + this.name;

		return name.replace(FileChunk.concat(53 * 33, ""), suffix);
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	/**
	 * The same rendition object the group put in its segment, so changes made in checkRediness
	 * reach the group's media list.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}

}
