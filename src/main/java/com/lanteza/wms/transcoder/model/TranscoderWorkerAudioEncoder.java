/*
 * Encodes decoded audio for one transcoder destination, or forwards source packets unchanged, and
 * delivers the results either to the session's packet sorter or straight to the destination
 * publisher. init wires the worker to shared session objects and adopts the session audio lock,
 * which guards the frame queue. setupEncoder adds a native encoder, and initializeEncoder then
 * configures it and builds codec private data; initializeEncoder uses encoderHandle, which only
 * setupEncoder assigns, so setup has to come first. Decoded frames and pass-through packets are
 * queued under the lock and drained by run. run encodes each frame, sends a codec config packet
 * while the destination asks for one, then sends AAC or Vorbis frames with a two byte prefix.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String													destinationName				= null;
	private TranscoderStreamDestinationAudio						streamDestination			= null;

	private TranscoderSessionAudio									sessionAudio				= null;
	private TranscoderSessionDestination							sessionDestination			= null;
	private TranscoderVideoFrameSize								frameSize					= null;
	private TranscoderWorkerAudioDecoder							audioDecoderWorker			= null;
	/**
	 * Native encoder handle; stays -1 until setupEncoder gets a handle back from audioEncoderAdd,
	 * and stays -1 after a failed add.
	 */
	private long													encoderHandle				= -1;

	/**
	 * Work queue shared by the add methods and run; every access goes through lock, so the plain
	 * LinkedList needs no other synchronization.
	 */
	private List<TranscoderEncodeFrameHolder>						frameQueue					= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean													passThrough					= false;
	private boolean													disabled					= false;

	private int														codec						= -1;
	/**
	 * Codec private data built by initializeEncoder from the encoder headers, with a three byte
	 * lacing prefix; null until headers are produced.
	 */
	private byte[]													privateData					= null;
	private int														channels					= 0;
	private int														sampleRate					= 0;

	private TranscoderSessionAudioEncode							encodeSession				= null;

	/**
	 * Cleared by the first pass-through packet that is not a codec config packet, so the MP3 layer
	 * check runs at most once.
	 */
	private boolean													firstAudioPacket			= true;

	private ITranscoderWorkerSorterSender							sortAdderWorker				= null;

	public TranscoderWorkerAudioEncoder()
	{
	}

	/**
	 * Reads every collaborator from the transcoding session by destination name, so the
	 * destination must already be registered there. The lock taken from sessionAudio is shared
	 * with the other audio workers of the session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = streamDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortAdderWorker = transcodingSession.getSortAdderWorker(destinationName);
		lock = sessionAudio.getLock();
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		this.streamDestination = streamDestination;
		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codec = streamDestination.getCodec();

		encodeSession = sessionAudio.getEncode(destinationName);

	}

	/**
	 * channels and sampleRate are stored before the pass-through and disabled check, so the send
	 * methods can still convert timecodes for such destinations. Each native setter is checked in
	 * turn, and the first non-zero result logs a warning and returns, leaving the encoder
	 * unconfigured and privateData null.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long err = 0;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;

			if (streamDestination.isPassThrough() || streamDestination.isDisable())
				return;

			long sampleRateResult = this.nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
			doNativeLogging();
			if (sampleRateResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(591 / 121, "") + destinationName + FileChunk.concat(338 / 103, "") + sampleRateResult);
				return;
			}

			long channelsResult = this.nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
			doNativeLogging();
			if (channelsResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 41 - -32) + destinationName + FileChunk.concat(49 - 2, "") + channelsResult);
				return;
			}

			// Quality is fixed at 1.0; only the bitrate comes from the destination.
			long qualityResult = this.nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
			doNativeLogging();
			if (qualityResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 17 * 25) + destinationName + FileChunk.concat(13 * 63, "") + qualityResult);
				return;
			}

			long bitrateResult = this.nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
			doNativeLogging();
			if (bitrateResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 95 - 10) + destinationName + FileChunk.concat(1439 / 223, "") + bitrateResult);
				return;
			}

			long initializeResult = this.nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
			doNativeLogging();
			if (initializeResult != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 62 - 8) + destinationName + FileChunk.concat(916 / 204, "") + initializeResult);
				return;
			}

			List<TranscoderPacket> headerPackets = new ArrayList<TranscoderPacket>();

			this.nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerPackets);
			doNativeLogging();

			// Sizes are summed first so privateData can be allocated once. For example, headers of
			// 30, 60 and 3000 bytes give a 3093 byte array with the headers copied from offset 3.
			int headerBufferSize = 0;

			int iHeader = 0;
			for (TranscoderPacket headerPacket : headerPackets)
			{
				headerBufferSize += headerPacket.len;
				iHeader++;
			}

			// If the encoder returned no header bytes, nothing is stored in the encode session.
			if (headerBufferSize > 0)
			{
				privateData = new byte[headerBufferSize + 3];

				int pos = 3;
				for (TranscoderPacket headerPacket : headerPackets)
				{
					System.arraycopy(headerPacket.buffer, 0, privateData, pos, (int) headerPacket.len);
					pos += headerPacket.len;
				}

				// Xiph lacing: packet count minus one, then the sizes of the first two header packets
				privateData[0] = 2;
				privateData[1] = (byte) (headerPackets.get(0).len & 0xff);
				privateData[2] = (byte) (headerPackets.get(1).len & 0xff);

				synchronized (lock)
				{
					// Looked up again under the lock rather than using the field, so the session
					// entry current at this moment receives the private data and audio info.
					TranscoderSessionAudioEncode encodeSession = sessionAudio.getEncode(destinationName);
					if (encodeSession != null)
					{
						encodeSession.setAudioPrivateData(privateData);
						encodeSession.setEncoderAudioInfo(channels, sampleRate);
					}
				}
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 43 * 57) + destinationName + Base64.subSequence("", 53 * 31) + err);
		}
	}

	/**
	 * The encode session is marked as set up and the transcoder is notified even for pass-through
	 * or disabled destinations and even after a failed add, so anything waiting on setup is not
	 * left waiting.
	 */
	public void setupEncoder()
	{
		long err = 0;
		try
		{
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				TranscoderLongByReference hProcessorAdded = new TranscoderLongByReference();
				err = this.nativeSession.audioEncoderAdd(nativeObj, streamDestination.getCodec(), 0L, hProcessorAdded);
				if (err != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 35 * 59) + err);
				}
				else
				{
					// The handle is also registered in the log context map under this
					// destination's name, so native log output can be tied to it.
					encoderHandle = hProcessorAdded.value;

					transcodingSession.addLogContextMap(Base64.subSequence("", 727 / 162) + encoderHandle, destinationName);
					doNativeLogging();
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(73 - 43, "") + destinationName + FileChunk.concat(814 / 175, "") + err);
		}

		encodeSession.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(encodeSession);

	}

	/**
	 * Builds one line from the destination bitrate and, when codec info exists, the codec, profile
	 * or object type, sample rate and channels. It logs only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = encodeSession.getCodecInfo();

		StringBuffer infoString = new StringBuffer();
		infoString.append(FileChunk.concat(25 * 55, "") + destinationName + Base64.subSequence("", 7 * 27));
		infoString.append(FileChunk.concat(36 + 123, "") + streamDestination.getBitrate() + FileChunk.concat(101 - 55, ""));
		if (mediaCodecInfoAudio != null)
		{
			infoString.append(FileChunk.concat(-66 - 20, "") + FLVUtils.audioCodecToString(mediaCodecInfoAudio.getCodecId()) + Base64.subSequence("", 769 / 213));
			// AAC (10) and MP3 (2) get a readable profile name, other codecs the raw object type
			infoString.append(Base64.subSequence("", 51 - 10) + ((mediaCodecInfoAudio.getCodecId() != 10 && mediaCodecInfoAudio.getCodecId() != 2) ? mediaCodecInfoAudio.getAudioObjectType() + "" : AACUtils.profileObjectTypeToString(mediaCodecInfoAudio.getAudioObjectType())) + FileChunk.concat(26 - 7, ""));
			infoString.append(FileChunk.concat(55 * 31, "") + mediaCodecInfoAudio.getAudioSampleFrequency() + FileChunk.concat(12 + 68, ""));
			infoString.append(Base64.subSequence("", 28 - 50) + mediaCodecInfoAudio.getAudioChannels());
		}
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(infoString.toString(), null, FileChunk.concat(3 - 1, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues the packet and calls runIfNeeded under the same lock, so queueing and the run check
	 * cannot interleave with run's drain.
	 */
	public void addPassThroughPacket(AMFPacket sourceAMFPacket)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(sourceAMFPacket));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active, so an inactive worker with a non-empty queue
	 * reports none.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}

	/**
	 * Returns true once the packet was handed to the sorter or the publisher block ran, even when
	 * no publisher exists. Only an exception gives false.
	 */
	public boolean sendPassThroughPacket(AMFPacket sourceAMFPacket)
	{
		boolean bResult = false;
		try
		{
			TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
			// When a sorter exists the packet is wrapped with this destination's sort worker and
			// absolute timecode and ordered there; otherwise it goes straight to the publisher
			// under the destination lock.
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker, IVHost.CONTENTTYPE_AUDIO, sourceAMFPacket.getAbsTimecode());
				holder.addFragment(sourceAMFPacket.getData(), 0, sourceAMFPacket.getSize());
				sorterSession.addAudioPacket(destinationName, holder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(sourceAMFPacket.getData(), 0, sourceAMFPacket.getSize(), sourceAMFPacket.getAbsTimecode());
					}
				}
			}
			bResult = true;

			if (firstAudioPacket && !FLVUtils.isAudioCodecConfig(sourceAMFPacket))
			{
				// MP3 pass-through: warn when the layer is below 3
				if (FLVUtils.getAudioCodec(sourceAMFPacket) == 2)
				{
					int layer = FLVUtils.getAudioMP3Layer(sourceAMFPacket);
					if (layer < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 57 + 123) + destinationName + Base64.subSequence("", -42 + 44) + layer + Base64.subSequence("", 48 + 86));
					}
				}
				firstAudioPacket = false;
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(26 - -60, "") + destinationName + FileChunk.concat(558 / 178, "") + ex.toString());
		}

		return bResult;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}

	/**
	 * With codecData null, packet.buffer is sent without its first seven bytes and prefixed with
	 * 0xAF 0x01. With codecData given, as sendAACCodecConfig does, the whole array is sent from
	 * offset 0 with no extra prefix, but the timecode still comes from the packet.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] codecData)
	{
		boolean bResult = false;
		try
		{
			// The len <= 7 test also covers len <= 0 and rejects packets that would leave no
			// payload after the header is skipped.
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
				return bResult;

			byte[] audioHeader = null;
			int header = 0;
			int len;
			if (codecData == null)
			{
				// skip the 7 byte ADTS header and prefix an FLV AAC raw frame header
				codecData = packet.buffer;
				header = 7;
				len = (int) (packet.len - header);
				audioHeader = new byte[2];
				audioHeader[0] = (byte) 0xAF;
				audioHeader[1] = (byte) 0x01;
			}
			else
			{
				len = codecData.length;
			}
			// Converts a timecode in samples to milliseconds. For example, timecode 96000 at 48000
			// Hz gives (960000000 + 5) / 480000 = 2000. A sampleRate of 0 throws
			// ArithmeticException, which the outer catch turns into a false result.
			long absTimecode = (packet.timecode * 10000L + 5) / (this.sampleRate * 10);

			// Delivery errors are caught here and logged, and the method still returns true. Only
			// failures before delivery reach the outer catch.
			try
			{
				TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker, IVHost.CONTENTTYPE_AUDIO, absTimecode);
					if (audioHeader != null)
					{
						holder.addFragment(audioHeader, 0, audioHeader.length);
					}
					holder.addFragment(codecData, header, len);
					sorterSession.addAudioPacket(destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// startAudioData is given the full length up front, so the prefix plus
							// payload appended by the two addAudioDataInc calls must add up to it.
							publisher.startAudioData(len + (audioHeader == null ? 0 : audioHeader.length), absTimecode);
							if (audioHeader != null)
							{
								publisher.addAudioDataInc(audioHeader, 0, audioHeader.length);
							}
							publisher.addAudioDataInc(codecData, header, len);
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 7 + 26) + destinationName + FileChunk.concat(41 * 49, "") + ex.toString());
			}

			bResult = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(334 / 54, "") + destinationName + Base64.subSequence("", 55 * 51) + ex.toString());
			ex.printStackTrace();
		}

		return bResult;
	}

	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}

	/**
	 * Mirrors sendAACFrame except that no bytes are skipped. The default prefix is 0x90 0x01, and
	 * a supplied codecData array is sent whole in place of the packet.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] codecData)
	{
		boolean bResult = false;
		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return bResult;

			byte[] audioHeader = null;
			// len is chosen before codecData may be replaced by packet.buffer, so the packet's own
			// length is used in that case rather than the buffer length.
			int len = (codecData == null) ? (int) packet.len : codecData.length;
			if (codecData == null)
			{
				codecData = packet.buffer;
				audioHeader = new byte[2];
				audioHeader[0] = (byte) 0x90;
				audioHeader[1] = (byte) 0x01;
			}

			long absTimecode = (packet.timecode * 10000L + 5) / (this.sampleRate * 10);
			try
			{
				TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortAdderWorker, IVHost.CONTENTTYPE_AUDIO, absTimecode);
					if (audioHeader != null)
					{
						holder.addFragment(audioHeader, 0, audioHeader.length);
					}
					holder.addFragment(codecData, 0, len);
					sorterSession.addAudioPacket(destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData(len + (audioHeader == null ? 0 : audioHeader.length), absTimecode);
							if (audioHeader != null)
							{
								publisher.addAudioDataInc(audioHeader, 0, audioHeader.length);
							}
							publisher.addAudioDataInc(codecData, 0, len);
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(11 * 41, "") + destinationName + Base64.subSequence("", 13 * 5) + ex.toString());
			}
			bResult = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(-28 - 45, "") + destinationName + Base64.subSequence("", 1051 / 229) + ex.toString());
		}

		return bResult;
	}

	/**
	 * Builds Vorbis codec info from the stored channels, sample rate and privateData. It records
	 * that info on the encode session and destination, notifies the transcoder and logs it, then
	 * sends it as a config packet stamped with this packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean bResult = false;
		try
		{

			MediaCodecInfoAudio cinfo = new MediaCodecInfoAudio();
			cinfo.setCodecId(IVHost.CODEC_AUDIO_VORBIS);
			cinfo.setAudioChannels(channels);
			cinfo.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				cinfo.setCodecConfig(privateData);

			long absTimecode = (packet.timecode * 10000L + 5) / (this.sampleRate * 10);

			encodeSession.setCodecInfo(cinfo);
			sessionDestination.updateEncodeCodecInfoAudio(absTimecode, cinfo);

			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, cinfo);
			logCodecInfo();

			// The first two bytes of the generated track data are overwritten with the 0x9F 0x00
			// pair before sending.
			byte[] codecConfig = WebMUtils.audioCodecConfigToWebMTrack(cinfo, 0, 2);
			// set audio config flag
			codecConfig[0] = (byte) 0x9F;
			codecConfig[1] = (byte) 0x00;

			sendVorbisFrame(packet, codecConfig);

			bResult = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(-31 - -59, "") + destinationName + Base64.subSequence("", -40 - -42) + ex.toString());
		}

		return bResult;
	}

	/**
	 * Parses the encoded packet as an AAC frame to derive the two byte codec config and profile
	 * object type. A null buffer or unparsable frame returns false, so run keeps the config flag
	 * set and retries on the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean bResult = false;
		try
		{

			if (packet.buffer == null)
				return bResult;

			AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);
			if (aacFrame == null)
				return bResult;

			byte[] aacFrameCodecConfig = new byte[2];
			AACUtils.encodeAACCodecConfig(aacFrame, aacFrameCodecConfig, 0);

			MediaCodecInfoAudio cinfo = new MediaCodecInfoAudio();
			cinfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
			cinfo.setAudioChannels(channels);
			cinfo.setAudioSampleFrequency(sampleRate);
			cinfo.setAudioObjectType(aacFrame.getProfileObjectType());
			cinfo.setCodecConfig(aacFrameCodecConfig);

			long absTimecode = (packet.timecode * 10000L + 5) / (this.sampleRate * 10);

			encodeSession.setCodecInfo(cinfo);
			sessionDestination.updateEncodeCodecInfoAudio(absTimecode, cinfo);

			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(encodeSession, cinfo);
			logCodecInfo();

			// The sent config is 0xAF 0x00 followed by the two config bytes, four bytes in all.
			byte[] codecConfig = new byte[2 + aacFrameCodecConfig.length];
			codecConfig[0] = (byte) 0xAF;
			codecConfig[1] = (byte) 0x00;
			System.arraycopy(aacFrameCodecConfig, 0, codecConfig, 2, aacFrameCodecConfig.length);

			sendAACFrame(packet, codecConfig);

			bResult = true;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 364 / 58) + destinationName + FileChunk.concat(122 - 32, "") + ex.toString());
			ex.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; does nothing
	 * when there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
	}

	/**
	 * Drains the queue one holder per pass until the worker is inactive, the queue is empty, or
	 * more than maxCycleCount holders were taken in this call. A holder may carry a decoded frame
	 * to encode, a pass-through packet, or both. After each holder, a metadata update is sent for
	 * the destination.
	 */
	public void run()
	{
		TranscoderEncodeFrameHolder encodeFrameHolder = null;
		int cycleCount = 0;

		// Read once per run call and used as the modulus that maps a running decoder frame number
		// to a native buffer slot.
		long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				boolean stopCycle = false;
				synchronized (lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						stopCycle = true;
					}
					else
					{
						if (frameQueue.size() > 0)
						{
							encodeFrameHolder = frameQueue.remove(0);
							cycleCount++;
						}
						else
						{
							stopCycle = true;
						}
					}

					// isRunning is cleared and runIfNeeded called while still holding the lock, in
					// the same order the add methods use under that lock.
					if (stopCycle)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (encodeFrameHolder.encoderNextFrame != null)
				{
					boolean doEncode = true;
					if (disabled)
						doEncode = false;

					if (doEncode)
					{
						try
						{
							incFrameCount();
							List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();

							// Example: with 8 decoder frames, frame number 19 maps to slot 3. A
							// total of 0 throws ArithmeticException, caught by the catch below.
							long nextFrameID = encodeFrameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames;

							this.nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, nextFrameID, outputPackets);
							doNativeLogging();

							for (TranscoderPacket outputPacket : outputPackets)
							{
								// While the destination flag is set, the codec is set on the
								// publisher and a config packet is sent first. A successful send
								// clears the flag, and the same packet is then also sent as a
								// normal frame. A failed send keeps the flag and drops the frame.
								boolean isCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								if (isCodecConfig)
								{
									setPublishCodec(codec);

									switch (codec)
									{
										case IVHost.CODEC_AUDIO_VORBIS:
											if (sendVorbisCodecConfig(outputPacket))
												isCodecConfig = false;
											break;
										case IVHost.CODEC_AUDIO_AAC:
											if (sendAACCodecConfig(outputPacket))
												isCodecConfig = false;
											break;
										default:
											// Codecs other than Vorbis and AAC clear the flag
											// without sending config, and the second switch sends
											// nothing for them.
											isCodecConfig = false;
											break;
									}

									sessionDestination.setSendPublisherCodecConfigAudio(isCodecConfig);
								}

								if (!isCodecConfig)
								{
									switch (codec)
									{
										case IVHost.CODEC_AUDIO_VORBIS:
											sendVorbisFrame(outputPacket);
											break;
										case IVHost.CODEC_AUDIO_AAC:
											sendAACFrame(outputPacket);
											break;
										default:
											break;
									}

								}
							}

						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.concat(23 * 5, "") + destinationName + FileChunk.concat(68 - 14, "") + ex.toString());
						}
					}

					// Runs even when the worker is disabled or encoding threw, with the unwrapped
					// frame number, so the decoder can release the frame.
					audioDecoderWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.decoderNextFrame);

				}

				if (encodeFrameHolder.packet != null)
				{
					sendPassThroughPacket(encodeFrameHolder.packet);
				}

				// Called after every holder, whether it was encoded, passed through, or skipped.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 99 - 64) + ex.toString());
				ex.printStackTrace();
			}

		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}
