/*
 * Depacketizes RTP audio whose payload is LATM-framed AAC. On the first RTP packet,
 * handleRTPPacket parses a hex StreamMuxConfig from the track info through readStreamMuxConfig,
 * readAudioSpecificConfig and readGASpecificConfig, and stores a two-byte AAC codec config on the
 * track; if no config is found, a default StreamMuxConfig is used instead. Each later packet is
 * split into sub-frames using the parsed frame-length type. Each sub-frame is written as an audio
 * packet once RTCP time sync is ready, with the shared 32-bit timestamp advanced per frame.
 * startup must run first so that RTCP events can reach getAdjTimecode, which reads lastTimecode,
 * the value handleRTPPacket leaves behind.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared the first time a sub-frame is about to be written, so the codec config is emitted at
	 * most once, ahead of the first audio frame.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been processed yet; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	/**
	 * Set on the first RTP packet, whether or not the track supplied a config, so loading is
	 * attempted only once.
	 */
	private boolean configReady = false;
	/**
	 * Records that the default StreamMuxConfig replaced a track config that was missing or could
	 * not be decoded.
	 */
	private boolean fallbackConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the RTP timestamp extended past 32-bit wraparound; it is also advanced per sub-frame
	 * inside a packet.
	 */
	private RolloverLong timestamp = new RolloverLong(32);

	/**
	 * Fields of the general audio specific config read by readGASpecificConfig; all of them
	 * default to zero when the bits are absent.
	 */
	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		@Override
		public String toString()
		{
			StringBuffer r = new StringBuffer();
			r.append(Base64.subSequence("", 49 * 5));
			r.append(Base64.subSequence("", -46 - -29) + frameLengthFlag);
			r.append(FileChunk.concat(59 * 7, "") + dependsOnCoreCoder);
			r.append(Base64.subSequence("", 29 - -11) + coreCoderDelay);
			r.append(FileChunk.concat(-36 - -58, "") + extensionFlag);
			r.append(Base64.subSequence("", 12 + 100) + layerNr);
			r.append("");
			return r.toString();
		}
	}

	/**
	 * Result of readAudioSpecificConfig; when parsing stops early because of an exception, the
	 * fields not yet reached keep their zero defaults.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer r = new StringBuffer();
			r.append(FileChunk.concat(21 * 13, ""));
			r.append(FileChunk.concat(59 * 11, "") + audioObjectType);
			r.append(FileChunk.concat(21 * 7, "") + extensionAudioObjectType);
			r.append(Base64.subSequence("", -43 - -63) + samplingFrequencyIndex);
			r.append(FileChunk.concat(15 * 9, "") + samplingFrequency);
			r.append(FileChunk.concat(58 - 20, "") + extensionSamplingFrequencyIndex);
			r.append(Base64.subSequence("", 997 / 145) + extensionSamplingFrequency);
			r.append(Base64.subSequence("", 184 / 58) + channelConfiguration);
			r.append(Base64.subSequence("", 20 - 44) + sbrPresentFlag);
			r.append(Base64.subSequence("", 1389 / 210) + psPresentFlag);
			r.append(Base64.subSequence("", 6 + 23) + (gaSpecificConfig == null ? Base64.subSequence("", 29 * 13) : gaSpecificConfig.toString()));
			r.append("");
			return r.toString();
		}
	}

	/**
	 * Only the first layer of the first program is stored, because the parser stops after it. A
	 * default-constructed instance has frameLengthType 0, so the fallback path parses
	 * variable-length sub-frames.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		@Override
		public String toString()
		{
			StringBuffer r = new StringBuffer();
			r.append(Base64.subSequence("", 33 * 7));
			r.append(Base64.subSequence("", 122 + 26) + audioMuxVersion);
			r.append(FileChunk.concat(58 - 40, "") + audioMuxVersionA);
			r.append(Base64.subSequence("", 59 - 7) + taraBufferFullness);
			r.append(Base64.subSequence("", -3 - 12) + allStreamsSameTimeFraming);
			r.append(FileChunk.concat(8 - 22, "") + numSubFrames);
			r.append(FileChunk.concat(737 / 136, "") + numProgram);
			r.append(Base64.subSequence("", 33 * 61) + frameLengthType);
			r.append(FileChunk.concat(57 * 11, "") + frameLength);
			r.append(Base64.subSequence("", 65 + 44) + latmBufferFullness);
			r.append(Base64.subSequence("", 1513 / 244) + (audioSpecificConfig == null ? Base64.subSequence("", 111 + 27) : audioSpecificConfig.toString()));
			r.append("");
			return r.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs object type 2, the frequency index and the channel configuration into two bytes.
		 * Without an AudioSpecificConfig, index 5 and channel configuration 2 are used: byte 0 =
		 * 0x10 + (5>>1) = 0x12, and byte 1 = (byte)(5<<7) = 0x80, plus 2<<3 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] config = new byte[2];

			int samplingFrequencyIndex = 5;
			int channelConfiguration = 2;

			if (audioSpecificConfig != null)
			{
				samplingFrequencyIndex = audioSpecificConfig.samplingFrequencyIndex;
				channelConfiguration = audioSpecificConfig.channelConfiguration;
			}

			int cc = 0;

			// two byte AAC-LC config: object type 2, frequency index, channel configuration
			config[cc = 0] = 0x10;
			config[cc += 0] += (samplingFrequencyIndex >> 1);

			config[++cc] = 0x00;
			// The byte compound assignment truncates, so only the low bit of the index lands in
			// bit 7; its upper three bits went into byte 0.
			config[cc] += (samplingFrequencyIndex << 7);
			config[cc] += (channelConfiguration << 3);

			return config;
		}

	}

	@Override
	public void init(RTPContext connCtx, RTPDePacketizerItem item)
	{
		super.init(connCtx, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(90 - 78, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.concat(75 + 78, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			// Only the first 16 bytes at most are formatted, which keeps debug lines short for
			// large packets.
			int headLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(67 + 79, "") + track.getTrackId() + "" + length + FileChunk.concat(13 * 19, "") + DebugUtils.formatBytesShort(buffer, offset, headLen) + "");
		}
		// Packets from an unexpected SSRC are dropped before they reach the RTCP handler.
		if (!checkRTCPSSRC(address, track, buffer, offset, length))
			return;
		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, length);
	}

	/**
	 * Reads a 2-bit count n and then n+1 big-endian bytes. For example, n=1 followed by bytes 0x01
	 * 0x02 gives 0x0102 = 258.
	 */
	private final int readLatmValue(BitReader bitReader)
	{
		int n = bitReader.getInt(2);
		int value = 0;

		for (int i = 0; i <= n; i++)
		{
			value <<= 8;
			value += bitReader.getInt(8);
		}
		return value;
	}

	/**
	 * Reads the GA fields in bitstream order. Bit-level exceptions are caught and logged, so the
	 * caller always gets an object, possibly partly filled.
	 */
	private final GASpecificConfig readGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		try
		{
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);

			if (gaSpecificConfig.dependsOnCoreCoder == 1)
			{
				// The core coder delay is present only when the dependsOnCoreCoder bit is set;
				// otherwise it stays 0.
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			}

			gaSpecificConfig.extensionFlag = bitReader.getInt(1);

			// A channel configuration of 0 is only logged; no further channel description is read.
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 4 - 46));
			}

			if (audioSpecificConfig.audioObjectType == 0x06 || audioSpecificConfig.audioObjectType == 0x14)
			{
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			}

			// A set extension flag is only logged and its extension bits are not read, so any data
			// after this point would be misaligned for later readers.
			if (gaSpecificConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(4 + 111, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 1367 / 202) + e.toString());
			e.printStackTrace();
		}

		return gaSpecificConfig;
	}

	/**
	 * Object types use a 5-bit code, and the value 31 escapes to 32 plus a 6-bit extension. A
	 * frequency index of 0xf means an explicit 24-bit rate follows instead of a table lookup.
	 */
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitReader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		try
		{
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);

			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			if (audioSpecificConfig.samplingFrequencyIndex == 0xf)
			{
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			}
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);

			// For type 5, the 5 is kept as the extension type, the extension sample rate is read,
			// and then the real base object type is read. The switch that follows therefore sees
			// the underlying type, for example 2.
			if (audioSpecificConfig.audioObjectType == 5) // check for SBR
			{
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;

				audioSpecificConfig.sbrPresentFlag = 1;

				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0xf)
				{
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				}
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);

			}

			// Only the listed object types have a GA config parsed; for any other type only a
			// warning is logged and gaSpecificConfig stays null.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 7:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(bitReader, audioSpecificConfig);
				break;
			default:
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 53 - 9) + audioSpecificConfig.audioObjectType);
				break;
			}
			// The object types listed here only get a warning; the parse result is returned as it
			// is.
			switch (audioSpecificConfig.audioObjectType)
			{
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 248 / 61));
				break;
			default:
				break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(9 * 9, "") + e.toString());
			e.printStackTrace();
		}

		return audioSpecificConfig;
	}

	/**
	 * The layout is read only when audioMuxVersionA is 0; otherwise every field after it keeps its
	 * default. Exceptions from running out of bits are caught and logged, and the partly filled
	 * object is returned, never null.
	 */
	private final StreamMuxConfig readStreamMuxConfig(BitReader bitReader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		try
		{

			streamMuxConfig.audioMuxVersion = bitReader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			if (streamMuxConfig.audioMuxVersion == 1)
			{
				streamMuxConfig.audioMuxVersionA = bitReader.getInt(1);
			}

			streamMuxConfig.taraBufferFullness = 0;

			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(bitReader);

				streamMuxConfig.allStreamsSameTimeFraming = bitReader.getInt(1) == 1;
				if (!streamMuxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(30 - -21, "") + streamMuxConfig.allStreamsSameTimeFraming);

				streamMuxConfig.numSubFrames = bitReader.getInt(6);

				streamMuxConfig.numProgram = bitReader.getInt(4);

				// Both loop bounds are inclusive, because the stream stores the counts minus one;
				// for example, numProgram 0 means one program.
				for (int i = 0; i <= streamMuxConfig.numProgram; i++)
				{
					int numLayer = bitReader.getInt(3);
					for (int j = 0; j <= numLayer; j++)
					{
						boolean audioSpecificConfig = false;
						// The first layer of the first program always carries a config. Later
						// layers have a 1-bit flag, and a flag of 1 means no new config is read.
						if (i > 0 || j > 0)
						{
							audioSpecificConfig = bitReader.getInt(1) == 1;
						}

						if (!audioSpecificConfig)
						{
							// An inline AudioSpecificConfig is parsed only for audioMuxVersion 0;
							// version 1 only logs a warning.
							if (streamMuxConfig.audioMuxVersion == 0)
							{
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(bitReader);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(813 / 251, ""));
							}
						}

						streamMuxConfig.frameLengthType = bitReader.getInt(3);

						if (streamMuxConfig.frameLengthType == 0)
						{
							streamMuxConfig.latmBufferFullness = bitReader.getInt(8);
						}
						else if (streamMuxConfig.frameLengthType == 1)
						{
							streamMuxConfig.frameLength = bitReader.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(43 * 15, "") + streamMuxConfig.frameLengthType);
						}

						// The layer loop is left after its first pass when more than one layer is
						// declared, so only the first layer's config and frame length are kept.
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(47 * 25, "") + numLayer);
							break;
						}
					}

					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -49 - -8) + streamMuxConfig.numProgram);
						break;
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -32 - -54) + e.toString());
			e.printStackTrace();
		}

		return streamMuxConfig;
	}

	/**
	 * Decodes the hex string stored under a fixed track-info key and parses it.
	 * readStreamMuxConfig catches its own exceptions and never returns null, so the result is true
	 * whenever the hex string decodes, even if parsing stopped early.
	 */
	private final boolean loadConfigFromTrack(RTPTrack track)
	{
		boolean result = false;
		String config = track.getTrackInfo(FileChunk.concat(61 * 21, ""));
		if (config != null)
		{
			byte[] decoderInfo = BufferUtils.decodeHexString(config);
			if (decoderInfo != null)
			{
				BitReader bitReader = new BitReader(decoderInfo);

				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.concat(34 + 111, "") + e.toString());
					return result;
				}
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 67 - 43) + streamMuxConfig.toString());
					// Whatever was parsed is turned into the two-byte config stored on the track;
					// the defaults apply when no AudioSpecificConfig was read.
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Uses the same packing as StreamMuxConfig.getCodecConfig, with values supplied by the caller.
	 * For example, index 3 and channel configuration 1 give byte 0 = 0x10 + 1 = 0x11, and byte 1 =
	 * 0x80 + 0x08 = 0x88.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration)
	{
		byte[] config = new byte[2];

		int cc = 0;

		// two byte AAC-LC config: object type 2, frequency index, channel configuration
		config[cc = 0] = 0x10;
		config[cc += 0] += (samplingFrequencyIndex >> 1);

		config[++cc] = 0x00;
		config[cc] += (samplingFrequencyIndex << 7);
		config[cc] += (channelConfiguration << 3);

		return config;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int headLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 205 / 58) + track.getTrackId() + "" + length + Base64.subSequence("", 61 * 41) + DebugUtils.formatBytesShort(buffer, offset, headLen) + "");
		}

		// The receiver report handler sees every packet, including those that are later rejected
		// by the SSRC check.
		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, length);

		if (!checkRTPSSRC(address, track, buffer, offset, length))
			return;

		int bufferLength = removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(track, buffer, offset, bufferLength);

		// Bytes 4 to 7 of the RTP header hold the 32-bit media timestamp, which the rollover
		// wrapper extends.
		long packetTimestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timestamp.set(packetTimestamp);

		setAudioCodecId(track, 10);

		if (!configReady)
		{
			configReady = loadConfigFromTrack(track);

			if (!configReady)
			{
				// Fallback config: with no AudioSpecificConfig, and with no codec config set on
				// the track here, the payload is still split as variable-length sub-frames.
				streamMuxConfig = new StreamMuxConfig();
				configReady = true;
				fallbackConfig = true;
			}
		}

		try
		{

			boolean lastPacket = (((buffer[offset + 1] >> 7) & 0x01) == 1);

			// Starts after the fixed 12-byte RTP header and any header extension; the result is
			// relative to offset.
			int bufferIndex = skipRTPExtensions(buffer, offset, bufferLength, 12);

			if (configReady)
			{
				int timescale = track.getTimescale();

				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, timestamp.get());
				// Until RTCP provides a time mapping, packets are dropped instead of queued, and
				// only a missing-RTCP warning check runs.
				if (!isTimeSyncReady)
				{
					if (!isTimeSyncReady)
						checkRTCPMissingWarning();
				}
				else
				{
					if (streamMuxConfig.frameLengthType <= 1) // only handle frameLengthType
						// 0(variable len) and 1(fixed len)
					{
	
						// Despite its name, this is the running byte position in the payload,
						// moved past both the length bytes and each frame's data.
						int nof_subframes = 0;
						int rem = bufferLength - bufferIndex;
						while (rem > 0)
						{
							int frameLen = 0;
							if (streamMuxConfig.frameLengthType == 0)
							{
								int tmp = 0;
								frameLen = 0;
								// Each length byte is added to the total, and the loop continues
								// while a byte equals 0xff. For example, bytes 0xff 0x2d give 255
								// + 45 = 300, with two bytes consumed and rem reduced by 2.
								do
								{
									tmp = buffer[offset + bufferIndex + nof_subframes] & 0xff;
									frameLen += tmp;
									nof_subframes++;
									rem--;
								}
								while (tmp == 0xff && frameLen <= rem && rem > 0);
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								frameLen = streamMuxConfig.frameLength;
								// A fixed length of 0 would never advance the position, so
								// processing of the packet stops.
								if (frameLen <= 0)
									break;
							}
							// A frame longer than the remaining payload means the rest of the
							// packet cannot be trusted, so the remaining bytes are dropped after
							// logging.
							if (frameLen > rem)
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.concat(6 + 57, "") + frameLen + "" + rem);
								break;
							}
	
							// Maps the RTP timestamp onto the RTCP-synchronized timeline; the
							// codec config and the frame are both written at this value.
							long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
	
							if (codecConfigPending)
							{
								byte[] codecConfig = track.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(47 - 17, "") + DebugUtils.formatBytesShort(codecConfig));
										AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (aacFrame != null)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.concat(-61 - 13, "") + aacFrame.toString());
									}
									RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
								}
								// Cleared even when the track has no codec config, so a config
								// that is set on the track later is never written.
								codecConfigPending = false;
							}
	
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(IVHost.CONTENTTYPE_AUDIO);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							// The raw timestamp goes into the packet, while write receives the
							// converted timecode separately.
							rtpPacket.setTimecode(timestamp.get());
							rtpPacket.addFragment(new PacketFragment(buffer, offset + bufferIndex + nof_subframes, frameLen));
	
							if (debugLog)
								rtpPacket.setDebugLog(true);
	
							rtpPacket.write(track, adjTimecode);
	
							// Sub-frames in one packet get successive timestamps. For example,
							// with a timestamp of 1000 and 1024 samples per frame, the second
							// sub-frame is stamped 2024. setAbs stores the value directly instead
							// of treating it as a new 32-bit wire value.
							long ts = timestamp.get() + track.getSamplesPerFrame();
							timestamp.setAbs(ts);
	
							nof_subframes += frameLen;
							rem -= frameLen;
						}
					}
				}
			}

			// Stores the timestamp already advanced past the last written sub-frame, or the raw
			// packet timestamp when nothing was written; getAdjTimecode reads it.
			lastTimecode = timestamp.get();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.subSequence("", 40 - 26) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers this object as the timecode provider for RTCP events, and must run before packets
	 * arrive so that getAdjTimecode can be queried.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Returns -1 before the first RTP packet or while RTCP time sync is not ready; otherwise it
	 * returns lastTimecode converted to the synchronized timeline using the track timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
			}
		}
		return -1;
	}
}
