/*
 * Serves Smooth Streaming fragments from an MP4/H.264 file that is read through the inherited
 * MediaReaderH264 cursor. indexEntry must run first on an index entry. It fills in the audio and
 * video media info and builds sorted maps from relative start timecode to the sample where each
 * fragment begins: one per video keyframe, and one per audioFragmentDuration milliseconds of
 * audio, trimmed to the entry's play window. getAudioFragment and getVideoFragment look up a
 * requested timecode in those maps and walk the interleaved cursor up to the next fragment's first
 * sample, encrypting with PlayReady when configured. They then pass the packets to
 * createAudioFragment or createVideoFragment, which write the moof and mdat boxes. All cursor work
 * runs under the inherited lock, and every file read also locks the video file stream.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Reader that turns one H.264/MP4 file into Smooth Streaming index data and per-request media
 * fragments; setSmoothVideo and setSmoothAudio must be set before open, because open uses them to
 * decide which tracks to open.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264 implements IMediaReaderSmoothStreamer
{
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = 10000;
	public static final int ENCODINGSLOP = 100;

	public static final int PLAYREADY_BUFFERSIZE = 2048;

	/// tuning values
	private int minChunkDuration = MINCHUNKDURATION;		// 10s
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;

	private int targetDuration = TARGETDURATION;

	private int defaultPlaylistChunkCount = PLAYLISTCHUNKCOUNT;

	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;
	
	/**
	 * Milliseconds a video start keyframe may lie after the requested play start before the
	 * previous keyframe is indexed as well.
	 */
	protected int playStartTolerance = 500;

	@Override
	public void open(String fileName, String fileMode)
	{
		// The track flags must be copied before super.open runs, so changing isSmoothVideo or
		// isSmoothAudio after open has no effect on which tracks were opened.
		openVideoTrack = isSmoothVideo;
		openAudioTrack = isSmoothAudio;
		setCursorType(0);
		super.open(fileName, fileMode);
	}
	
	public static final int AUDIODURATIONTARGET = 2000;
	
	/**
	 * Minimum spacing in milliseconds between the start times of consecutive audio fragments in
	 * indexEntry; for example, samples every 23 ms start a new fragment at the first sample at
	 * least 2000 ms after the previous fragment start.
	 */
	private int audioFragmentDuration = AUDIODURATIONTARGET;
	
	/**
	 * Creates the smooth streaming index entry for this file
	 * @param ise		HTTPStreamerSmoothStreamerIndexEntry
	 */
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry ise)
	{
		/// indexes the file
		synchronized (lock)
		{
			// Any exception is logged and the entry is left as filled so far, so callers can see
			// partial maps or media info.
			try
			{
				long playStart = ise.getPlayStart();
				long playDuration = ise.getPlayDuration();
				
				QTAtommoov moovAtom = container.getMoovAtom();
				ise.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());
				QTAtomstbl stblAtom = null;
				
				QTAtomtrak audioTrackAtom = moovAtom.getAudioTrack(this.trackIndexAudio);
				if (audioTrackAtom != null && ise.isAudio())
				{
					/// fill audio MediaInfo
					SmoothStreamingMediaInfoAudio smsmi = ise.getMediaInfoAudio();

					double fd = 0.0;
					long fs = audioTrackAtom.getMdiaAtom().getTimescale();
					long ds = audioTrackAtom.getMdiaAtom().getDuration();
					// Track length in seconds, found by dividing the duration in media timescale
					// units by the timescale.
					fd = (double)ds / (double)fs;
					
					long totalSize = cursor.audioGetTotalTrackSize();
					if (fd >= 0.0)
						smsmi.setAudioBitrate((int) Math.round(((double) (totalSize * (long)8) / fd)));
					smsmi.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(ds));
					
					// loads the list of chunk adjustments
					SortedMap<Long, SmoothStreamerIndexAudioFrag> chunkList = new TreeMap<Long, SmoothStreamerIndexAudioFrag>();
					// The map is attached to the entry before it is filled, so the entry holds a
					// valid map even if indexing throws midway.
					ise.setAudioFrags(chunkList);

					// build list of mediaInfoChunk objects
					long timecodeStart = -1;
					long sampleCount = cursor.getAudioSampleCount();
					if (sampleCount >= 0)
					{
						long timecodePreviousSample = 0;
						long timecodeStartBuffer = 0;
						// A trimmed entry aligns audio to the video start timecode already stored
						// in the streamer index; this method sets that value only later, in the
						// video section, so the value read here comes from an earlier indexing.
						if (playStart > 0)
							timecodeStartBuffer = ise.getStreamerIndex().getIndexVideoStartTimecode();
						else
						{
							timecodeStart = 0;
							// An untrimmed file always gets a first fragment at key 0 that starts
							// at sample 0.
							chunkList.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
						}
						boolean firstSampleFound = false;
						long previousSample = 0;
						long currentSample = 0;
						long endTimecodePrevious = 0;
						// The loop stops one short of the sample count, so the final sample never
						// starts a fragment.
						for (long l = 0; l < sampleCount - 1; l++)
						{
							long currentTimecode = cursor.audioSampleToTimecode(l);
							long currentTimecodeMS = cursor.audioTimecodeToTimeMillis(currentTimecode);
							// This block runs only until the first sample at or after the target
							// start is handled; earlier samples are remembered as the candidate
							// previous sample and skipped.
							if (!firstSampleFound && playStart > 0)
							{
								if(currentTimecodeMS < timecodeStartBuffer)
								{
									previousSample = l;
									currentSample = currentTimecode;
									endTimecodePrevious = currentTimecodeMS;
									
									continue;
								}
								
								long currentDiff = Math.abs(currentTimecodeMS - timecodeStartBuffer);
								long previousDiff = Math.abs(endTimecodePrevious - timecodeStartBuffer);
								
								// Whichever sample lies nearer the target start begins the first
								// fragment; for a 10000 ms target with samples at 9999 and 10020,
								// the earlier one wins and l goes back to it.
								if(previousDiff < currentDiff)
								{
									l = previousSample;
									currentTimecode = currentSample;
									currentTimecodeMS = endTimecodePrevious;
								}
			
								long currentTimecodeSL = cursor.audioTimecodeToTimeSL(currentTimecode);

								// The first fragment's SL timecode becomes the origin, so map keys
								// are offsets from it and the first key is 0.
								if (timecodeStart < 0)
									timecodeStart = currentTimecodeSL;
								chunkList.put(new Long(currentTimecodeSL - timecodeStart), new SmoothStreamerIndexAudioFrag(currentTimecodeSL, l));
								// Recording this time means the spacing check below sees a 0 ms
								// gap for this same sample and does not add it twice.
								timecodePreviousSample = currentTimecodeMS;
							}
							
							firstSampleFound = true;
							// The end is in milliseconds here, but endTimecode is stored scaled by
							// 10000 to match the SL timecodes it is compared with in
							// getAudioFragment; for example, start 5000 and duration 20000 give
							// 250000000.
							if(playDuration > 0 && currentTimecodeMS >= playStart + playDuration)
							{
								if(chunkList.size() > 0)
								{
									SmoothStreamerIndexBaseFrag lastFrag = chunkList.get(chunkList.lastKey());
									lastFrag.endTimecode = (playStart + playDuration) * 10000;
								}
								break;
							}
							
							// A new fragment starts once at least audioFragmentDuration
							// milliseconds have passed since the last fragment start.
							if(currentTimecodeMS - timecodePreviousSample >= audioFragmentDuration)
							{
								long currentTimecodeSL = cursor.audioTimecodeToTimeSL(currentTimecode);

								if (timecodeStart < 0)
									timecodeStart = currentTimecodeSL;
								chunkList.put(new Long(currentTimecodeSL - timecodeStart), new SmoothStreamerIndexAudioFrag(currentTimecodeSL, l));
								timecodePreviousSample = currentTimecodeMS;
							}
						}
					}
					
					byte[] waveFormatEX = null;
					// AAC branch: the sample rate and channel count come from the decoded codec
					// config, and the packet size assumes 16-bit samples, so stereo gives 4 bytes.
					if (audioCodec == 10)
					{
						byte[] codecConfig = getAudioCodecConfig(0);
						if (codecConfig != null)
						{
							waveFormatEX = AACUtils.codecConfigToWaveFormatEX(codecConfig, 0, codecConfig.length);
							
							AACFrame af = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (af != null)
							{
								smsmi.setAudioSamplingRate(af.getSampleRate());
								smsmi.setAudioChannels(af.getChannels());
								smsmi.setAudioBitsPerSample(16);
								smsmi.setAudioPacketSize(af.getChannels() << 1);
							}

							smsmi.setAudioFourCC(FileChunk.concat(25 - -26, ""));
							smsmi.setAudioTag(FileChunk.concat(37 - 63, ""));
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 branch: steps through interleaved samples until the first audio
						// frame of at least 4 bytes is read in full, then derives WAVEFORMATEX and
						// the stream settings from its 4-byte header.
						boolean lastSample = false;
						while (true)
						{
							int trackType = cursor.getCurrentType();
							cursor.getSample();
							if (trackType == IVHost.CONTENTTYPE_AUDIO)
							{
								// get the offset to where the frame is located
								// in the video data
								// and the size of the frame.
								long frameStartFilePos = cursor.getFileLoc();
								int frameSize = (int) cursor.getSize();

								byte[] frame = null;
								if (frameSize >= 4)
								{
									frame = new byte[frameSize];
									int frameOffset = 0;
	 
									int read = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(frameStartFilePos);
										read = videoFileStream.read(frame, frameOffset, frameSize);
									}
									
									// A short read drops the frame and the loop moves on to the
									// next sample.
									if (read != frameSize)
										frame = null;
								}

								if (frame != null)
								{
									// get the first 4 bytes of the frame, this
									// is the mp3 audio header
									byte[] mp3header = new byte[4];
									System.arraycopy(frame, 0, mp3header, 0, mp3header.length);
									waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(mp3header);
									
									int x = 0;
									MP3HeaderData hdr = new MP3HeaderData();
									x = MP3BufferedDecoder.syncHeader((byte) 0, mp3header, hdr);
									if (x != 0)
									{
										MP3BufferedDecoder.decodeHeader(x, 0, hdr);
										int freq = MP3BufferedDecoder.frequency(hdr);
										int channel_count = 2;
										// MP3 header mode 3 is single channel; every other mode is
										// reported as two channels.
										switch (hdr.h_mode)
										{
											case 0:
												channel_count = 2;
												break;
											case 1:
												channel_count = 2;
												break;
											case 2:
												channel_count = 2;
												break;
											case 3:
												channel_count = 1;
												break;
										}
										smsmi.setAudioSamplingRate(freq);
										smsmi.setAudioChannels(channel_count);
										smsmi.setAudioBitsPerSample(16);
										smsmi.setAudioPacketSize(channel_count << 1);
									}
									smsmi.setAudioFourCC(Base64.subSequence("", 45 * 7));
									smsmi.setAudioTag((hdr.h_layer < 3) ? FileChunk.concat(20 + 70, "") : Base64.subSequence("", -1 - 1));

									lastSample = true;
								}
							}

							cursor.moveNextSample();
							
							if(lastSample)
								break;
							if(cursor.isAtEnd())
								break;
						}
						
						// The scan moved the shared cursor, so it is rewound to leave the reader
						// at the file start for later requests.
						rewind();
						
					}
					smsmi.setAudioWaveFormatEx(waveFormatEX);
				}
				else
					ise.setAudio(false);
				
				QTAtomtrak videoTrackAtom = moovAtom.getVideoTrack(this.trackIndexVideo);
				if (videoTrackAtom != null && ise.isVideo())
				{
					/// fill video MediaInfo
					SmoothStreamingMediaInfoVideo smsmi = ise.getMediaInfoVideo();
					
					if (videoTrackAtom != null)
						stblAtom = videoTrackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
	
					// loads the list of chunk adjustments
					SortedMap<Long, SmoothStreamerIndexVideoFrag> chunkList = new TreeMap<Long, SmoothStreamerIndexVideoFrag>();
					ise.setVideoFrags(chunkList);
	
					// build list of mediaInfoChunk objects
					long timecodeStart = -1;
					int keyframeCount = cursor.getVideoKeyFrameCount();
					// One video fragment is indexed per keyframe; negative keyframe sample numbers
					// are skipped.
					if (keyframeCount > 0)
					{
						boolean firstFrameFound = false;
						boolean firstKeyframe = true;
						long prevSample = 0;
						long prevTimecode = 0;
						long prevTimecodeMS = 0;
						for (int i = 0; i < keyframeCount; i++)
						{
							long sample = cursor.getVideoKeyFrameSample(i);
							if (sample < 0)
								continue;
		
							long currentTimecode = cursor.videoSampleToTimecode(sample);
							long currentTimecodeMS = cursor.videoTimecodeToTimeMillis(currentTimecode);
							long currentTimecodeSL = cursor.videoTimecodeToTimeSL(currentTimecode);
							
							if (!firstFrameFound && playStart > 0)
							{
								if( currentTimecodeMS < playStart )
								{
									prevSample = sample;
									prevTimecode = currentTimecodeSL;
									prevTimecodeMS = currentTimecodeMS;
									
									continue;
								}
								
								// too far past the requested start: also index the previous keyframe
								long currentDiff = Math.abs(currentTimecodeMS - playStart);
								// Example: with playStart 10000 and keyframes at 8000 and 12000
								// ms, the gap of 2000 exceeds the 500 ms tolerance, so the 8000
								// keyframe is indexed at key 0 and becomes the index video start.
								// A keyframe at 10300 would be used directly. If no earlier
								// keyframe exists, the previous values are still 0.
								if(currentDiff > playStartTolerance)
								{
									if (firstKeyframe)
									{
										ise.getStreamerIndex().setIndexVideoStartTimecode(prevTimecodeMS);
										firstKeyframe = false;
									}
									
									if (timecodeStart < 0)
										timecodeStart = prevTimecode;
									chunkList.put(new Long(prevTimecode - timecodeStart), new SmoothStreamerIndexVideoFrag(prevTimecode, prevSample));
								}
							}
							
							firstFrameFound = true;
							// Unlike the audio check, this uses a strict comparison, so a keyframe
							// exactly at the window end is still indexed.
							if(playDuration > 0 && currentTimecodeMS > playStart + playDuration)
							{
								if(chunkList.size() > 0)
								{
									SmoothStreamerIndexBaseFrag lastFrag = chunkList.get(chunkList.lastKey());
									lastFrag.endTimecode = (playStart + playDuration) * 10000;
								}
								break;
							}
							
							// The first indexed keyframe's millisecond time is published to the
							// streamer index; trimmed audio indexing reads it from there.
							if (firstKeyframe)
							{
								ise.getStreamerIndex().setIndexVideoStartTimecode(currentTimecodeMS);
								firstKeyframe = false;
							}
							
							if (timecodeStart < 0)
								timecodeStart = currentTimecodeSL;
							chunkList.put(new Long(currentTimecodeSL - timecodeStart), new SmoothStreamerIndexVideoFrag(currentTimecodeSL, sample));
						}
					}
	
					double fd = 0.0;
					long fs = videoTrackAtom.getMdiaAtom().getTimescale();
					long ds = videoTrackAtom.getMdiaAtom().getDuration();
					fd = (double)ds / (double)fs;
					
					long totalSize = cursor.videoGetTotalTrackSize();
					if (fd >= 0.0)
						smsmi.setVideoBitrate((int) Math.round(((double) (totalSize * (long)8) / fd)));
					// Duration is stored in SL units so that getVideoFragment can use it as the
					// end of the last fragment.
					smsmi.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(ds));
	
					smsmi.setVideoFourCC(Base64.subSequence("", 45 * 17));
	
					if (stblAtom != null)
					{
						smsmi.setVideoWidth(stblAtom.getFrameWidth());
						smsmi.setVideoHeight(stblAtom.getFrameHeight());
						smsmi.setDisplayWidth(stblAtom.getDisplayWidth());
						smsmi.setDisplayHeight(stblAtom.getDisplayHeight());
					}
					
					byte[] codecConfig = getVideoCodecConfig(0);
					if (codecConfig != null)
					{
						// The avcC config is split into its parameter sets and converted into the
						// codec private data reported in the media info.
						H264CodecConfigParts p = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (p != null)
						{
							byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(p);
							smsmi.setVideoCodecPrivateData(codecPrivateData);
						}
					}
				}
				else
					ise.setVideo(false);
				
				if(httpStreamerSession != null)
				{
					// File length and the duration converted from milliseconds to seconds are
					// registered with the session under the stream name.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(ise.getStreamName(), this.length, this.duration / 1000.0);
					httpStreamerSession.putFileInfo(ise.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.concat(-18 - 61, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Refreshes the session's last-activity time; callers run it once for each sample they
	 * process.
	 */
	private final void touchSession(IHTTPStreamerSession theHttpStreamerSession)
	{
		if(theHttpStreamerSession != null)
			theHttpStreamerSession.touch(System.currentTimeMillis());
	}
		
	/**
	 * Gets the audio packet fragments
	 * @param indexEntry	HTTPStreamerSmoothStreamerIndexEntry
	 * @param timecode		long
	 * @return the packet fragment list
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		// Stays null when no fragment map exists, when no fragment starts at or after the
		// timecode, or when building fails.
		PacketFragmentList pfl = null;
		
		IHTTPStreamerSession theHttpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if(streamerIndex != null)
			theHttpStreamerSession = streamerIndex.getHttpStreamerSession();

		System.currentTimeMillis();
		
		long chunkStartTimecode = -1;
		long nextChunkSample = -1;
		long chunkEndTimecode = -1;

		SmoothStreamingPendingFragment pf = null;
		PlayReadySampleData sd = null;

		synchronized (lock)
		{
			try
			{
				SortedMap<Long, SmoothStreamerIndexAudioFrag> fragMap = indexEntry.getAudioFrags();
				
				if (fragMap != null)
				{
					// tailMap picks the first fragment whose relative key is at or after the
					// requested timecode, so a timecode between keys returns the following
					// fragment.
					SortedMap<Long, SmoothStreamerIndexAudioFrag> smMap = fragMap.tailMap(new Long(timecode));
					if (smMap.size() > 0)
					{
						SmoothStreamerIndexBaseFrag startChunk = smMap.get(smMap.firstKey());

						long currentSample = startChunk.sample;
						chunkStartTimecode = startChunk.timecode;
						
						// The last fragment ends at its trimmed end if one was set, otherwise at
						// the track duration; any other fragment ends where the next one starts,
						// and that next start sample is where the read loop stops.
						if (smMap.size() <= 1)
						{
							if(startChunk.endTimecode > 0)
								chunkEndTimecode = startChunk.endTimecode;
							else
								chunkEndTimecode = indexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexAudioFrag> iterator = smMap.values().iterator();
							iterator.next();
							
							SmoothStreamerIndexAudioFrag mic = iterator.next();
							nextChunkSample = mic.sample;
							chunkEndTimecode = mic.timecode;
						}

						H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
						streamPosition.setAudioSample(currentSample);

						// setup variables used for PlayReady encryption
						QTAtomtrak audioTrackAtom = getTrackAudioAtom(this.trackIndexAudio);
						// If the track carries PlayReady sample info, the per-sample data is read
						// from the file. Otherwise, when the streamer index has a key, frames are
						// encrypted here with a segment started per fragment. PlayReadySampleData
						// is created in either case.
						boolean isPlayReadySampleInfo = audioTrackAtom.isPlayReadySampleInfo();
						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor encryptor = null;
						if (!isPlayReadySampleInfo)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							encryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
							if (encryptor != null)
								encryptor.startSegment();
						}
						if (isPlayReadySampleInfo || keyInfo != null)
							sd = new PlayReadySampleData();

						// move video sample cursor to current audio sample location
						long timecode2 = cursor.audioSampleToTimecode(currentSample);
						long timecodeMS = cursor.audioTimecodeToTimeMillis(timecode2);
						long timecode3 = cursor.videoTimeMillisToTimecode(timecodeMS);
						long sample = cursor.videoTimecodeToSample(timecode3);
						streamPosition.setVideoSample(sample);

						setStreamPosition(streamPosition);

						boolean moreData = true;
						while (moreData)
						{
							// get the track type, this will be an audio track or
							// video track
							int trackType = cursor.getCurrentType();
							long sampleNumber = -1;
							if (!cursor.isAtAudioEnd())
								sampleNumber = cursor.getSample();

							// Reading ends at the audio track end or at the first sample of the
							// next fragment; video samples met along the way are only skipped.
							if (sampleNumber < 0 || (trackType == IVHost.CONTENTTYPE_AUDIO && nextChunkSample != -1 && sampleNumber >= nextChunkSample))
							{
								moreData = false;
								continue;
							}
							
							touchSession(theHttpStreamerSession);

							if (trackType == IVHost.CONTENTTYPE_AUDIO)
							{
								timecode2 = cursor.audioSampleToTimecode(sampleNumber);
								long timecodeSL = cursor.audioTimecodeToTimeSL(timecode2);

								// A trimmed last fragment stops at the first audio sample after
								// its end timecode.
								if(startChunk.endTimecode > 0)
								{
									if (timecodeSL > startChunk.endTimecode)
									{
										moreData = false;
										continue;
									}
								}
								
								long frameStartFilePos = cursor.getFileLoc();
								int frameSize = (int) cursor.getSize();
								byte[] frame = null;
								int frameOffset = 0;
								if (frameSize > 0)
								{
									frame = new byte[frameSize];
	
									int read = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(frameStartFilePos);
										read = videoFileStream.read(frame, frameOffset, frameSize);
									}
									
									if (read != frameSize)
										frame = null;
								}
								if (frame != null)
								{
									SmoothStreamingMediaPacket pmp = new SmoothStreamingMediaPacket();
									pmp.setType(IVHost.CONTENTTYPE_AUDIO);
									pmp.setTimecode(timecodeSL);
									pmp.setFrameType(0);

									// run the sample through the crypto engine
									PlayReadyEncryptionResult result = null;
									if (keyInfo != null)
									{
										// With on-the-fly encryption, the encrypted fragments
										// replace the raw frame bytes, and the encryption result
										// feeds the sample data.
										result = PlayReadyUtils.encryptAudio(encryptor, frame, frameOffset, frameSize);
										pmp.setFragmentList(result.getFragments());
									}
									else
										pmp.getFragmentList().addPacketFragment(new PacketFragment(frame, frameOffset, frameSize));

									if (pf == null)
										pf = new SmoothStreamingPendingFragment();
									pf.frames.add(pmp);
									pf.size += pmp.getSize();
									// The first accepted frame's SL timecode becomes the
									// fragment's start time.
									if (pf.startTime == -1)
										pf.startTime = timecodeSL;

									// update the data for the PlayReady segment
									if (sd != null)
									{
										if (result == null)
											sd.add(metaFileStream, audioTrackAtom, sampleNumber);
										else
											sd.add(result);
									}
								}
							}

							// move to the next sample
							cursor.moveNextSample();

							// The cursor end also stops the loop when the next fragment sample is
							// never reached.
							if (cursor.isAtEnd())
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.subSequence("", 822 / 124) + timecode + Base64.subSequence("", 100 + 36) + e.toString());
				e.printStackTrace();
			}
		}
		
		try
		{
			// The PlayReady data is flushed and the boxes are built outside the lock, from the
			// packets already gathered; frames collected before an exception are still written
			// out.
			if (sd != null)
				sd.flush();
			if (pf != null)
				pfl = this.createAudioFragment(indexEntry, pf, sd, chunkEndTimecode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.subSequence("", 29 + 32) + e.toString());
		}
		if (pfl != null)
		{
			pfl.setStartTime(chunkStartTimecode);
			// Duration is end minus start in SL units; for example, 20000000 to 40000000 gives
			// 20000000.
			pfl.setDuration(chunkEndTimecode - chunkStartTimecode);
		}
		return pfl;
	}

	/**
	 * Gets the video packet fragments
	 * @param indexEntry	HTTPStreamerSmoothStreamerIndexEntry
	 * @param timecode		long
	 * @return the packet fragment list
	 */
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, long timecode)
	{
		PacketFragmentList pfl = null;
		
		IHTTPStreamerSession theHttpStreamerSession = null;
		// The session is looked up once, so every sample in the loop refreshes the same session.
		IHTTPStreamerSmoothStreamerIndex streamerIndex = indexEntry.getStreamerIndex();
		if(streamerIndex != null)
			theHttpStreamerSession = streamerIndex.getHttpStreamerSession();

		System.currentTimeMillis();
		
		long chunkStartTimecode = -1;
		long nextChunkSample = -1;
		long chunkEndTimecode = -1;

		SmoothStreamingPendingFragment pf = null;
		PlayReadySampleData sd = null;
		synchronized (lock)
		{
			try
			{
				// get the fragments
				SortedMap<Long, SmoothStreamerIndexVideoFrag> fragMap = indexEntry.getVideoFrags();
				if (fragMap != null)
				{
					// get the video chunk start location from the chunk list
					SortedMap<Long, SmoothStreamerIndexVideoFrag> smMap = fragMap.tailMap(new Long(timecode));
					if (smMap.size() > 0)
					{
						// get the first chunk in the chunks list
						SmoothStreamerIndexBaseFrag startChunk = smMap.get(smMap.firstKey());

						// holds the current sample location that we are trying to
						// build the fragment from
						long currentSample = startChunk.sample;

						chunkStartTimecode = startChunk.timecode;
						
						// The final fragment ends at its trimmed end or at the video track
						// duration; any other fragment ends at the next keyframe fragment, whose
						// sample stops the read loop.
						if (smMap.size() <= 1)
						{
							if(startChunk.endTimecode > 0)
								chunkEndTimecode = startChunk.endTimecode;
							else
								chunkEndTimecode = indexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexVideoFrag> iterator = smMap.values().iterator();
							iterator.next();
							
							SmoothStreamerIndexVideoFrag mic = iterator.next();
							nextChunkSample = mic.sample;
							chunkEndTimecode = mic.timecode;
						}
						
						H264StreamPosition streamPosition = (H264StreamPosition) getStreamPosition();
						streamPosition.setVideoSample(currentSample);

						// setup variables used for PlayReady encryption
						QTAtomtrak videoTrackAtom = getTrackVideoAtom(this.trackIndexVideo);
						boolean isPlayReadySampleInfo = videoTrackAtom.isPlayReadySampleInfo();
						PlayReadyKeyInfo keyInfo = null;
						PlayReadyEncryptor encryptor = null;
						if (!isPlayReadySampleInfo)
						{
							keyInfo = indexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							encryptor = indexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
							if (encryptor != null)
								encryptor.startSegment();
						}
						if (isPlayReadySampleInfo || keyInfo != null)
							sd = new PlayReadySampleData();

						// move audio sample cursor to current video sample location
						long timecode2 = cursor.videoSampleToTimecode(currentSample);
						long timecodeMS = cursor.videoTimecodeToTimeMillis(timecode2);
						long timecode3 = cursor.audioTimeMillisToTimecode(timecodeMS);
						long sample = cursor.audioTimecodeToSample(timecode3);
						streamPosition.setAudioSample(sample);

						setStreamPosition(streamPosition);

						// Tracks the sample description in use, so the codec config is decoded
						// again only when the description changes between samples.
						long lastSampleDesc = -1;
						byte[] videoCodecConfig = null;
						H264CodecConfigParts cp = null;
						H264CodecConfigInfo aci = null;

						boolean moreData = true;
						while (moreData)
						{
							// get the track type, this will be an audio track or
							// video track
							int trackType = cursor.getCurrentType();
							long sampleNumber = -1;
							if (!cursor.isAtVideoEnd())
								sampleNumber = cursor.getSample();

							if (sampleNumber < 0)
							{
								moreData = false;
								continue;
							}
							
							touchSession(theHttpStreamerSession);

							long sampleDescNumber = cursor.getSampleDesc();
							// Only a video sample at or past the next fragment's first keyframe
							// ends the fragment; audio samples are passed over.
							if (trackType == IVHost.CONTENTTYPE_VIDEO && (nextChunkSample != -1 && sampleNumber >= nextChunkSample))
							{
								moreData = false;
								continue;
							}

							if (trackType == IVHost.CONTENTTYPE_VIDEO)
							{
								if (lastSampleDesc != sampleDescNumber)
								{
									lastSampleDesc = sampleDescNumber;
									videoCodecConfig = getVideoCodecConfig(lastSampleDesc);
									if (videoCodecConfig != null)
									{
										cp = H264Utils.breakApartAVCC(videoCodecConfig, 0, videoCodecConfig.length);
										aci = H264Utils.decodeAVCC(videoCodecConfig, 0);
									}
									else
										cp = null;
								}

								// lets get the timecode of the current sample,
								// the sample
								// is video, lets get the timecode in
								// milliseconds and
								// the timecode in smooth streaming format.
								timecode2 = cursor.videoSampleToTimecode(sampleNumber);

								// get the timecode of the sample in both formats
								long timecodeMSV = cursor.videoTimecodeToTimeMillis(timecode2);
								long timecodeV = cursor.videoTimecodeToTimeSL(timecode2);

								// we need to check if the sample we are looking
								// at is a video keyframe
								boolean isKeyframe = cursor.isKeyFrame();

								// get the sample timecode offset
								int sampleOffsetMS = cursor.getCTTSMillis() * 10000;

								// stop at the end of a trimmed fragment
								if(startChunk.endTimecode > 0)
								{
									if (timecodeV > startChunk.endTimecode)
									{
										moreData = false;
										continue;
									}
								}

								// frame type: keyframe or inter frame
								int frameType = 2;
								if (isKeyframe)
									frameType = 1;

								// read the frame data from the media file
								byte[] frame = null;

								// get the offset to where the frame is located
								// in the video data
								// and the size of the frame.
								long frameStartFilePos = cursor.getFileLoc();
								int frameSize = (int) cursor.getSize();
								int frameOffset = 0;
								if (frameSize > 0)
								{
									frame = new byte[frameSize];
 
									int read = 0;
									synchronized (videoFileStream)
									{
										videoFileStream.seek(frameStartFilePos);
										read = videoFileStream.read(frame, frameOffset, frameSize);
									}
									
									if (read != frameSize)
										frame = null;
								}
								if (frame != null)
								{
									// The NAL length size defaults to 4 bytes when no config was
									// decoded; any other size is rewritten to 4-byte length
									// prefixes, and the original frame is kept if the rewrite
									// returns null.
									int oldNALLenSize = 4;
									if (aci != null)
										oldNALLenSize = aci.nalUnitLen;

									// if the NAL length field is different from
									// what Smooth expects, fix it.
									if (oldNALLenSize != 4)
									{
										byte[] fixedFrame = H264Utils.fixNALUnitSizeLen(frame, frameOffset, frameSize, oldNALLenSize, 4);
										if (fixedFrame != null)
										{
											frame = fixedFrame;
											frameOffset = 0;
											frameSize = frame.length;
										}
									}

									// run the sample through the crypto engine
									PlayReadyEncryptionResult result = null;
									PacketFragmentList fl = null;
									// Major version 2 and above sends each frame as one
									// length-prefixed block, encrypted when a key exists; older
									// versions split the frame into delimited NAL units using the
									// parameter sets in cp, and those are never encrypted here.
									if (smoothStreamingMediaMajorVersion >= 2)
									{
										if (keyInfo != null)
										{
											result = PlayReadyUtils.encryptVideo(encryptor, frame, frameOffset, frameSize, 5);
											fl = result.getFragments();
										}
										else
										{
											fl = new PacketFragmentList();
											fl.addPacketFragment(new PacketFragment(frame, frameOffset, frameSize));
										}
									}
									else
										fl = H264Utils.breakH264PacketIntoDelimitedNALUnits(frame, frameOffset, frameSize, frameType, cp);

									// update the data for the PlayReady segment
									if (sd != null)
									{
										if (result == null)
											sd.add(metaFileStream, videoTrackAtom, sampleNumber);
										else
											sd.add(result);
									}

									// create the smooth streaming packet
									SmoothStreamingMediaPacket pmp = new SmoothStreamingMediaPacket();
									pmp.setType(IVHost.CONTENTTYPE_VIDEO);
									pmp.getFragmentList().addPacketFragments(fl);
									pmp.setTimecode(timecodeV);
									pmp.setCTTS(sampleOffsetMS);
									pmp.setFrameType(frameType);

									if (pf == null)
										pf = new SmoothStreamingPendingFragment();
									pf.frames.add(pmp);
									// The pending size grows by the fragment list's size value.
									pf.size += fl.size();
									if (pf.startTime == -1)
										pf.startTime = timecodeV;
								}
							}

							// move to the next sample
							cursor.moveNextSample();

							if (cursor.isAtEnd())
								break;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.concat(11 * 23, "") + timecode + FileChunk.concat(763 / 131, "") + e.toString());
				e.printStackTrace();
			}
		}
		try
		{
			if (sd != null)
				sd.flush();
			// Building happens after the sample data is flushed, and only when at least one video
			// frame was read.
			if (pf != null)
				pfl = this.createVideoFragment(indexEntry, pf, sd, chunkEndTimecode, timecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.concat(17 * 3, "") + e.toString());
		}
		if (pfl != null)
		{
			pfl.setStartTime(chunkStartTimecode);
			pfl.setDuration(chunkEndTimecode - chunkStartTimecode);
		}		
		return pfl;
	}

	/**
	 * Builds the MP4 fragment (moof + mdat) for the video packets
	 * @param indexEntry			HTTPStreamerSmoothStreamerIndexEntry
	 * @param pf	SmoothStreamingPendingFragment
	 * @param sd	PlayReadySampleData
	 * @param timecode	long
	 * @param absoluteFragmentNumber long
	 * @return the packet fragment list
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pf, PlayReadySampleData sd, long timecode, long absoluteFragmentNumber)
	{
		PacketFragmentList fl = null;

		try
		{
			MP4FragmentWriterContext c = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia m = new MP4FragmentWriterMedia();

			m.packets = pf.frames;
			m.lastTimecode = timecode;

			m.writeUUID = false;
			m.timescaleAdjust = 1;
			// The fragment sequence number is the entry index plus one, so the first entry gets 1.
			m.sequenceNumber = indexEntry.getIndex() + 1;
			m.playReadySampleData = sd;

			m.startTimecode = pf.startTime;
			m.duration = pf.duration;

			// moof and mdat lengths are computed first so that the output buffer can be allocated
			// in one piece before any box is written.
			int moofLen = MP4FragmentWriter.getFragmentSize(m, false);
			int mdatLen = MP4FragmentWriter.getMediaSize(m);
			int binLen = moofLen + mdatLen;

			// large media data is passed on as separate fragments instead of being copied
			boolean addAsSingleFragment = true;
			// Media data over 500 << 10 = 512000 bytes is not copied: the buffer holds only the
			// headers, and each packet's payload is added as its own PacketFragment over the
			// packet's buffer. For example, 100 KiB is copied, while 600 KiB is referenced.
			if (mdatLen > 500 << 10)
			{
				binLen = moofLen;
				addAsSingleFragment = false;
			}

			byte[] bin = new byte[binLen];

			int pos = 0;
			// Each writer returns the next write position, so the calls must run in this nesting
			// order; the start and stop pairs bracket the moof and traf boxes around mfhd, tfhd,
			// trun, sdtp and the optional UUID boxes.
			pos = MP4FragmentWriter.writeStartMOOF(bin, pos, c);

			pos = MP4FragmentWriter.writeAtomMFHD(bin, pos, c, m);

			pos = MP4FragmentWriter.writeStartTRAF(bin, pos, c);

			pos = MP4FragmentWriter.writeAtomTFHD(bin, pos, c, m);
			pos = MP4FragmentWriter.writeAtomTRUN(bin, pos, c, m);
			pos = MP4FragmentWriter.writeAtomSDTP(bin, pos, c, m);

			if (m.writeUUID)
				pos = MP4FragmentWriter.writeAtomUUID(bin, pos, c, m);
			// The PlayReady track box is written only when sample data was collected, and that
			// matches the size getFragmentSize computed from the same media object.
			if (m.playReadySampleData != null)
				pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bin, pos, c, m);

			pos = MP4FragmentWriter.writeStopTRAF(bin, pos, c);

			pos = MP4FragmentWriter.writeStopMOOF(bin, pos, c);

			pos = MP4FragmentWriter.writeStartMDAT(bin, pos, c);

			fl = new PacketFragmentList();
			fl.addPacketFragment(new PacketFragment(bin, 0, bin.length));
			// pos advances by each payload length in both modes, so it always reflects the mdat
			// contents whether the bytes were copied or referenced.
			for (int i = 0, size = m.packets.size(); i < size; i++)
			{
				IMP4MediaPacket mp = m.packets.get(i);
				PacketFragmentList mpl = mp.getFragmentList();
				List<IPacketFragment> c2 = mpl.getFragments();
				Iterator<IPacketFragment> it2 = c2.iterator();
				while (it2.hasNext())
				{
					IPacketFragment pt = it2.next();
					if (addAsSingleFragment)
					{
						System.arraycopy(pt.getBuffer(), pt.getOffset(), bin, pos, pt.getLen());
					}
					else
					{
						PacketFragment pf2 = new PacketFragment(pt.getBuffer(), pt.getOffset(), pt.getLen());
						fl.addPacketFragment(pf2);
					}
					pos += pt.getLen();
				}
			}

			pos = MP4FragmentWriter.writeStopMDAT(bin, pos, c);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(FileChunk.concat(740 / 165, "") + e.toString());
		}

		return fl;
	}

	/**
	 * Builds the MP4 fragment (moof + mdat) for the audio packets
	 * @param indexEntry			HTTPStreamerSmoothStreamerIndexEntry
	 * @param pf				SmoothStreamingPendingFragment
	 * @param sd				PlayReadySampleData
	 * @param timecode			long
	 * @param absoluteFragmentNumber long
	 * @return the packet fragment list
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry indexEntry, SmoothStreamingPendingFragment pf, PlayReadySampleData sd, long timecode, long absoluteFragmentNumber)
	{
		PacketFragmentList fl = null;

		try
		{
			MP4FragmentWriterContext c = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia m = new MP4FragmentWriterMedia();

			m.packets = pf.frames;
			m.lastTimecode = timecode;

			m.writeUUID = false;
			m.timescaleAdjust = 1;
			m.sequenceNumber = indexEntry.getIndex() + 1;
			m.playReadySampleData = sd;

			m.startTimecode = pf.startTime;
			m.duration = pf.duration;

			// The audio buffer is sized by the single-argument getFragmentSize, and every payload
			// byte is copied into it, so that size must cover the mdat as well as the moof.
			int moofLen = MP4FragmentWriter.getFragmentSize(m);

			int binLen = moofLen;

			byte[] bin = new byte[binLen];

			int pos = 0;

			pos = MP4FragmentWriter.writeStartMOOF(bin, pos, c);

			pos = MP4FragmentWriter.writeAtomMFHD(bin, pos, c, m);

			pos = MP4FragmentWriter.writeStartTRAF(bin, pos, c);

			pos = MP4FragmentWriter.writeAtomTFHD(bin, pos, c, m);
			pos = MP4FragmentWriter.writeAtomTRUN(bin, pos, c, m);
			pos = MP4FragmentWriter.writeAtomSDTP(bin, pos, c, m);

			if (m.writeUUID)
				pos = MP4FragmentWriter.writeAtomUUID(bin, pos, c, m);
			if (m.playReadySampleData != null)
				pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(bin, pos, c, m);

			pos = MP4FragmentWriter.writeStopTRAF(bin, pos, c);

			pos = MP4FragmentWriter.writeStopMOOF(bin, pos, c);

			pos = MP4FragmentWriter.writeStartMDAT(bin, pos, c);

			for (int i = 0, size = m.packets.size(); i < size; i++)
			{
				IMP4MediaPacket mp = m.packets.get(i);
				PacketFragmentList mpl = mp.getFragmentList();
				List<IPacketFragment> c2 = mpl.getFragments();
				Iterator<IPacketFragment> it2 = c2.iterator();
				while (it2.hasNext())
				{
					IPacketFragment pt = it2.next();
					System.arraycopy(pt.getBuffer(), pt.getOffset(), bin, pos, pt.getLen());
					pos += pt.getLen();
				}
			}

			pos = MP4FragmentWriter.writeStopMDAT(bin, pos, c);

			// Audio fragments are always returned as one contiguous buffer holding both moof and
			// mdat.
			fl = new PacketFragmentList();
			fl.addPacketFragment(new PacketFragment(bin, 0, bin.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.subSequence("", -39 - 60) + e.toString());
		}

		return fl;
	}

	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		// Major version 2 or higher keeps video frames whole, and lower values split them into
		// delimited NAL units in getVideoFragment.
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	public void setSmoothVideo(boolean isSmoothVideo)
	{
		// Read by open to decide whether the video track is opened, so it must be set before open.
		this.isSmoothVideo = isSmoothVideo;
	}

	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	public void setSmoothAudio(boolean isSmoothAudio)
	{
		// Read by open to decide whether the audio track is opened, so it must be set before open.
		this.isSmoothAudio = isSmoothAudio;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		// When set, indexEntry registers the file's length and duration with this session.
		this.httpStreamerSession = httpStreamerSession;
	}
}
