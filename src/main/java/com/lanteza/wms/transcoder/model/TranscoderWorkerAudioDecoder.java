/*
 * Decodes one transcoding session's incoming audio packets with a native decoder and hands each
 * decoded frame to the session's audio encoder workers. Callers queue packets or report frame
 * progress under the shared session-audio lock and then call runIfNeeded. run pops packets one at
 * a time and decodes each outside the lock. The first config packet, or the first usable
 * non-config packet, sets the codec info, creates the native decoder and sets up the encoders
 * once. The first decoded frame then starts the encoders and decoder buffers with the decoder's
 * reported channels and sample rate, while pass-through encoders get the raw packets instead.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Set in init; its logging is stopped once the native decoder has been created and its codec
	 * info logged.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Stays true until the first config packet is handled. It is cleared even when no encoders
	 * exist, so no decoder is created for the rest of the session.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared after setupEncoder has run once on every encoder in the list at the time of the
	 * first config packet.
	 */
	private boolean encoderSetupPending = true;
	// mp3 decoder implementation, taken from the layer of the last parsed mp3 header
	private int mp3DecoderImplementation = 3; 
	
	/**
	 * transcodingSession is read right after super.init, so the base init must come first. The
	 * lock is taken from the session-audio object, so this worker and the session's audio state
	 * share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		super.init(liveStreamTranscoder);
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Two native steps, each returning 0 on success. The first creates buffers sized by the
	 * session's decoder frame count. The second allocates them per block, channel count and sample
	 * rate. A nonzero result is logged and stops the method, so the second step never runs after a
	 * failed first step.
	 */
	private final void allocateDecoderBuffers(int codecId, int channels, int samplerate)
	{
		try
		{
			long ret = 0;
				
			ret = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("",173/33)+ret);
				return;
			}

			// Samples per block depend on the codec: 2048 for MP3 and both G.711 variants, and
			// 1024 for AAC, Speex and any other codec.
			long blockSize=1024;
				
			switch(codecId)
			{
				case IVHost.CODEC_AUDIO_MP3:
					blockSize = 2048;
					break;
				case IVHost.CODEC_AUDIO_G711_ALAW:
				case IVHost.CODEC_AUDIO_G711_MULAW:
					blockSize = 2048;
					break;
				case IVHost.CODEC_AUDIO_AAC:
					blockSize = 1024;
					break;
				case IVHost.CODEC_AUDIO_SPEEX:
					blockSize = 1024;
					break;
				default:
					break;
			}
			
			ret = nativeSession.audioDecoderBuffersAllocate(nativeObj, blockSize, channels, samplerate);
			doNativeLogging();

			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(17*39,"")+ret);
				return;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence("",46-16)+e.toString());
		}
	}

	/**
	 * Creates the native decoder and then initializes it, stopping at the first nonzero result. On
	 * success it logs the session's codec info and stops the stream source's logging.
	 */
	private final void createDecoder(int codecId)
	{
		try
		{
			long ret = 0;
			
			// MP3 ignores the configured implementation and uses the layer read from the last
			// parsed MP3 header, so the MP3 branch in decodePacket must run before this call.
			int impl = liveStreamTranscoder.getDecoderAudioImplementation(codecId) ;
			if (codecId == IVHost.CODEC_AUDIO_MP3)
				impl = mp3DecoderImplementation;
			
			ret = nativeSession.audioDecoderCreate(nativeObj, codecId, impl);
			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("",549/95)+ret);
				return;
			}
			
			ret = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			
			if (ret != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(-7-23,"")+ret);
				return;
			}

			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			
			StringBuffer msg = new StringBuffer();
			if (codecInfo != null)
			{
				msg.append(FileChunk.concat(792/158,"")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+Base64.subSequence("",871/186));

				// For codec ids 10 and 2 the object type is shown as an AAC profile name. For any
				// other codec it is printed as a plain number.
				msg.append(Base64.subSequence("",303/54)+((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2)?AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()):codecInfo.getAudioObjectType()+"")+Base64.subSequence("",33*39));
				msg.append(FileChunk.concat(482/133,"")+codecInfo.getAudioSampleFrequency()+FileChunk.concat(1270/213,""));
				msg.append(Base64.subSequence("",37 - -13)+codecInfo.getAudioChannels());
			}

			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+msg.toString()+"", null, FileChunk.concat(350/112,""), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.concat(32+8,"")+e.toString());
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			// An inactive worker never reports waiting work, whatever is queued in the session.
			if (!active)
				return false;
			return sessionAudio.isDecoderWorkWaiting();
		}
	}

	/**
	 * The packet is wrapped and queued under the lock, and a run is requested in the same critical
	 * section, so run cannot miss it between the two steps.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket audioPacket)
	{
		synchronized (lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(audioPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Passes the frame number on to the session and then requests a run, since finishing a frame
	 * can free room for decoding more packets.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized (lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Session state is read and the packet is popped while holding the lock. Decoding happens
	 * after the lock is released, so producers can keep queuing meanwhile. An exception from one
	 * packet is logged and the loop goes on to the next.
	 */
	public void run()
	{
		boolean skipPacket = false;
		long decoderNextFrame = -1;
		AMFPacket audioPacket2 = null;
		TranscoderAMFPacketHolder packetHolder = null;
		int cycleCount = 0;
		
		while (true)
		{
			try
			{
				skipPacket = false;
				decoderNextFrame = -1;
				audioPacket2 = null;
				synchronized (lock)
				{
					// The loop ends when the worker is deactivated, after more than maxCycleCount
					// counted packets, when the session reports a negative next frame, or when the
					// queue is empty.
					if (!active || cycleCount > maxCycleCount)
					{
						break;
					}

					decoderNextFrame = sessionAudio.getDecoderNextFrame();
					if (decoderNextFrame < 0 )
					{
						break;
					}
					
					// The holder's packet may be null. decodePacket then does nothing, but the
					// cycle is still counted.
					packetHolder = sessionAudio.popPacket();
					if (packetHolder == null)
					{
						break;
					}
					audioPacket2 = packetHolder.packet;
					
					// filter out codecs not allowed by decoder policy
					if (audioPacket2 != null && !FLVUtils.isAudioCodecConfig(audioPacket2) && sessionAudio.getDecoderFilter() == 0xFF)
						skipPacket = true;
					else
						cycleCount++;
				}

				// A skipped packet is dropped without decoding and does not count toward
				// maxCycleCount. Config packets are never skipped by the filter.
				if (!skipPacket)
					decodePacket(audioPacket2,decoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.concat(-24 - -9,"")+e.toString());
			}
		}

		// isRunning is cleared and runIfNeeded is called under the lock, so work queued after the
		// loop's last check can start a new run.
		synchronized (lock)
		{
			isRunning = false;
			runIfNeeded();
		}
	}
	
	/**
	 * Handles only audio-type packets of more than 2 bytes. Failures return early after a warning,
	 * which leaves the frame unsent.
	 */
	private final void decodePacket(AMFPacket decoderAudioPacket, long decoderNextFrame)
	{
		try
		{
			long result = 0;
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> audioEncoderList = transcodingSession.getAudioEncoderWorkers();

			boolean packetDecoded = true;
			
			// add to pass thru encoder
			if (decoderAudioPacket != null)
			{
				int packetType = decoderAudioPacket.getType();

				if (packetType == IVHost.CONTENTTYPE_AUDIO)
				{
					// Each pass-through encoder gets the raw packet. If none of the encoders is
					// non-pass-through, the frame is counted as sent and marked done for all
					// encoders here. packetDecoded is then false, so no native decode is done.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int encoderActiveCount = 0;
						for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoderList)
						{
							if (audioEncoder.isPassThrough())
							{
								audioEncoder.addPassThroughPacket(decoderAudioPacket);
							}
							else
							{
								encoderActiveCount++;
							}
						}
						
						if (encoderActiveCount == 0)
						{
							// if there's only passthru (active count == 0), then decode is also done
							synchronized (lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
								packetDecoded = false;
							}
						}
					}
					
					boolean isAudioCodecConfig = FLVUtils.isAudioCodecConfig(decoderAudioPacket);
					byte[] audioBuffer = decoderAudioPacket.getData();
					int audioOffset = 0;
					int audioDataSize = decoderAudioPacket.getSize();
					
					if (audioDataSize > 2)
					{
						long packetTimecode = decoderAudioPacket.getAbsTimecode();
						int packetCodecId = FLVUtils.getAudioCodec(audioBuffer[0]);
							
						// Skips the one-byte FLV audio tag header, plus one more byte for AAC.
						// With AAC, the payload therefore starts at offset 2.
						audioOffset += 1;
						if (packetCodecId == IVHost.CODEC_AUDIO_AAC)
						{
							audioOffset+=1;
						}

						boolean configPacket = false;
						
						// A config packet always sets configPacket. Codec info is replaced only
						// when it is AAC and its config parses. Then the bytes after the header
						// are copied as the codec config.
						if (isAudioCodecConfig)
						{
							result = 0;
						
							if (packetCodecId == IVHost.CODEC_AUDIO_AAC)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioBuffer, audioOffset);
								if (aacFrame != null)
								{
									int codecConfigSize = decoderAudioPacket.getSize()-audioOffset;
									byte[] codecConfigBuffer = new byte[codecConfigSize];
									System.arraycopy(audioBuffer, audioOffset, codecConfigBuffer, 0, codecConfigBuffer.length);
									
									MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
									codecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
									
									codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfo.setAudioChannels(aacFrame.getChannels());
									codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								
									codecInfo.setCodecConfig(codecConfigBuffer);
									
									sessionAudio.setCodecInfo(codecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								}
							}
							configPacket = true;
						}
						else if (decoderPending || encoderSetupPending)		// prepare decoder and encoder processing chain
						{
							byte[] layerFourByte = null;
							MP3HeaderData mp3HeaderData = null;
							
							switch (packetCodecId)
							{
							case IVHost.CODEC_AUDIO_MP3:
								// The four bytes after the tag header hold the MP3 frame header,
								// so at least 5 bytes are needed. A sync result of 0 means no
								// header was found and the packet is not treated as config.
								if (decoderAudioPacket.getSize() < 5)
									break;
								
								layerFourByte = new byte[4];
								mp3HeaderData = new MP3HeaderData();
								System.arraycopy(decoderAudioPacket.getData(), 1, layerFourByte, 0, layerFourByte.length);
								
								result = MP3BufferedDecoder.syncHeader((byte)0, layerFourByte, mp3HeaderData);
								if (result == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader((int)result, 0, mp3HeaderData);
								
								int channels = 2;
								
								// Header mode 3 is the only mono case. Modes 0 to 2 give two
								// channels.
								switch (mp3HeaderData.h_mode)
								{
								case 0: channels=2; break;
								case 1: channels=2; break;
								case 2: channels=2; break;
								case 3: channels=1; break;
								}
								
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(IVHost.CODEC_AUDIO_MP3);
								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								mp3DecoderImplementation = mp3HeaderData.h_layer;

								sessionAudio.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								configPacket = true;
								break;
								
							case IVHost.CODEC_AUDIO_G711_ALAW:
							case IVHost.CODEC_AUDIO_G711_MULAW:
							{
								// G.711 has no in-band config, so fixed values are used: mono,
								// 8000 Hz, 1024 samples per frame, object type 0.
								MediaCodecInfoAudio codecInfo2 = new MediaCodecInfoAudio();
								codecInfo2.setCodecId(packetCodecId);
								codecInfo2.setAudioObjectType(0);
								codecInfo2.setAudioSamplesPerFrame(1024);
								codecInfo2.setAudioChannels(1);
								codecInfo2.setAudioSampleFrequency(8000);
								
								sessionAudio.setCodecInfo(codecInfo2);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo2);
								configPacket = true;
							}
								break;

							case IVHost.CODEC_AUDIO_SPEEX:
							{
								// Speex is likewise fixed: mono, 16000 Hz, 320 samples per frame,
								// object type 1.
								MediaCodecInfoAudio codecInfo2 = new MediaCodecInfoAudio();
								codecInfo2.setCodecId(packetCodecId);
								codecInfo2.setAudioObjectType(1);
								codecInfo2.setAudioSamplesPerFrame(320);
								codecInfo2.setAudioChannels(1);
								codecInfo2.setAudioSampleFrequency(16000);
								
								sessionAudio.setCodecInfo(codecInfo2);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo2);
								configPacket = true;
							}
								break;
								
							}
						}
						
						if (packetDecoded)
						{
						
							if (configPacket)
							{
								result = 0;

								if (decoderPending)
								{
									// The decoder is created only if there are encoders. For an
									// AAC config packet, the config bytes are then fed to the
									// decoder. If that fails, the method returns with
									// decoderPending still true, so the next config packet
									// retries.
									if (sessionAudio.getEncoderCount() > 0)
									{
										createDecoder(packetCodecId);
										
										// give the decoder the codec config 
										if (isAudioCodecConfig)
										{
											result = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, audioBuffer, audioOffset, audioDataSize-audioOffset);
											doNativeLogging();

											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("",43 - -14)+result);
												return;
											}
										}
								
									}
									decoderPending = false;
								}
								
								if (encoderSetupPending)
								{						
									for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoderList)
									{
										audioEncoder.setupEncoder();
									}
									encoderSetupPending = false;
								}
							}
							
							
							// Config packets are never decoded as frames. Decoding starts only
							// once the decoder and encoders are set up and at least one encoder
							// exists.
							if (!isAudioCodecConfig && !decoderPending && !encoderSetupPending && sessionAudio.getEncoderCount() > 0)
							{

								result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								// A result of 0 means no first frame has been decoded yet. This
								// packet is then used to start the decoder before it is decoded as
								// a normal frame.
								if (result == 0)
								{
									result = 0;
									
									// g.711 first frame is a generated config: version byte, sample rate, channels
									if (packetCodecId == IVHost.CODEC_AUDIO_G711_ALAW || packetCodecId == IVHost.CODEC_AUDIO_G711_MULAW)
									{
										
										// The 9-byte buffer holds a version byte of 1, a 4-byte
										// sample rate, then a 4-byte channel count of 1. The rate
										// defaults to 8000 and is replaced by the RTP audio
										// track's timescale when the stream, its RTP stream and
										// its audio track all exist.
										byte[] codecConfigBuffer = new byte[9];
										int sampleRate = 8000;
										int channels = 1;
										
										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (stream != null)
											{
												RTPStream rtpStream = stream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack track = rtpStream.getAudioTrack();
													if (track != null)
													{
														sampleRate = track.getTimescale();
													}
												}
											}
										}

										
										int codecConfigOffset = 0;
										
										codecConfigBuffer[codecConfigOffset++] = 1;

										BufferUtils.intToByteArray(sampleRate, codecConfigBuffer, codecConfigOffset, 4);
										codecConfigOffset += 4;
										BufferUtils.intToByteArray(channels, codecConfigBuffer, codecConfigOffset, 4);
										
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, codecConfigBuffer, 0L, codecConfigBuffer.length);
									}
									else
									{
										result = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioBuffer, audioOffset, audioDataSize-audioOffset);
									}
									doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(51*33,"")+result);
										return;
									}

									result = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								
									// If the first frame still did not decode, this packet is
									// dropped and the next one tries again.
									if (result == 0)
									{
										return;
									}
									
									TranscoderLongByReference pLong = new TranscoderLongByReference();
									
									nativeSession.audioDecoderGetSampleRate(nativeObj, pLong);
									doNativeLogging();
									int sampleRate = (int)pLong.value;

									TranscoderLongByReference pLongChannels = new TranscoderLongByReference();

									nativeSession.audioDecoderGetChannels(nativeObj, pLongChannels);
									doNativeLogging();
									int channels = (int)pLongChannels.value;
									
									// Encoders are started and the decoder buffers are allocated
									// with the decoder's own channels and sample rate, not the
									// values parsed from the packet header. result is still
									// nonzero here, so this same packet is then decoded as a
									// frame.
									for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoderList)
									{
										audioEncoder.initializeEncoder(channels, sampleRate);
									}
									
									allocateDecoderBuffers(packetCodecId, channels, sampleRate);
									
									sessionAudio.setDecoderAudioInfo(channels, sampleRate);
								}
								
								if (result != 0)
								{
									// The frame number is wrapped onto the fixed ring of decoder
									// frames. For example, with 8 total frames, frame 19 goes into
									// slot 19 % 8 = 3.
									result = nativeSession.audioDecoderDecodeFrame(nativeObj, audioBuffer, audioOffset, audioDataSize-audioOffset, packetTimecode, decoderNextFrame % decoderTotalFrames);

									doNativeLogging();

									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("",-38 - -30)+result);
										return;
									}
									else
									{
										synchronized (lock)
										{
											// Each non-pass-through encoder gets a decoded-frame
											// entry carrying the frame number. The session is
											// given the number of encoders that received it, and
											// each encoder later reports back through
											// markEncoderFrameDone. All of this happens under the
											// lock so encoders cannot report back before the count
											// is set.
											sessionAudio.incDecoderSentFrames();
											
											int activeEncoderCount = 0;
											
											for (TranscoderWorkerAudioEncoder audioEncoder : audioEncoderList)
											{
												if (audioEncoder.isPassThrough())
													continue;
												
												activeEncoderCount++;
												TranscoderDecodedFrame decoderFrame = new TranscoderDecodedFrame();
												decoderFrame.decoderNextFrame = decoderNextFrame;
												
												audioEncoder.addEncoderFrame(decoderFrame);
											}

											if (activeEncoderCount > 0)
											{
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, activeEncoderCount);
											}
										}
									}

								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(834/134,"")+e.toString());
			e.printStackTrace();
		}
	}
	
}
