/*
 * Transcodes one rendition's batch of FLV-style video packets through a native transcoder instance
 * and writes the encoded results back into the same AMFPacket objects. All methods share the same
 * instance state: the native session and its instance handle, the JSON settings string, and the
 * lazy-setup flags. transcode reads the settings with parseTranscoderData and turns the codec
 * config into an Annex B header and the frames into native packets. It then calls init,
 * vodTranscodeFrames and shutdown in that order, and finally rewrites the packet payloads.
 * transcode2 instead drives the native decoder and encoder frame by frame, dumps the raw stream to
 * a numbered file, and sets up the instance lazily. After each native call, doNativeLogging drains
 * the native log queue.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds at most one native instance handle at a time; the handle is 0 whenever no instance exists.
 */
public class TranscoderVODDestination
{
	/**
	 * Used as the suffix of the context string that getContextStr builds for log messages.
	 */
	private String name = Base64.subSequence("", -5 - 49);
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * Used only by transcode2; each flag turns false once its setup step has run, so each step
	 * runs once per object.
	 */
	private boolean initPending = true;
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	
	private TranscoderSessionNative nativeSession = null;
	/**
	 * Native instance handle: init sets it, and shutdown destroys the instance and resets the
	 * handle to 0.
	 */
	private long instance = 0L;
	/**
	 * Filled by videoEncoderBufferAdd in allocateEncoderBuffers, after being preset to -1.
	 */
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference unusedReference = new TranscoderLongByReference();
	
	/**
	 * Built from the most recent codec config in transcode2; setupEncoder reads its frame rate, so
	 * it must be set before setupEncoder runs, or the resulting exception is caught and logged
	 * there.
	 */
	private MediaCodecInfoVideo codecInfo = null;
			 
	public TranscoderVODDestination()
	{
		super();
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * The session context followed by this destination's name; session must be set first, or this
	 * throws a NullPointerException.
	 */
	public String getContextStr()
	{
		return session.getContextStr() + "" + name;
	}
	
	/**
	 * Pulls all queued log statements from the native instance, so nativeSession must already
	 * exist. Each statement is edited in place and then sent to the logger at its level.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(instance, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String contextStr = Base64.subSequence("", 127 + 126);
				// A negative contextType keeps the default context text instead of this
				// destination's context string.
				if (logStatement.contextType >= 0)
					contextStr = getContextStr();
				// Every occurrence of the placeholder token in the native text is replaced with
				// the chosen context text, and a fixed prefix is added.
				logStatement.statement = Base64.subSequence("", 35 + 71) + logStatement.statement.replace(FileChunk.concat(22 - -7, ""), contextStr);
		
				// Levels 1 to 5 map to debug, info, warn, error and fatal; any other level is not
				// logged at all.
				switch (logStatement.level)
				{
				case 1:
					logger.debug(logStatement.statement);
					break;
				case 2:
					logger.info(logStatement.statement);
					break;
				case 3:
					logger.warn(logStatement.statement);
					break;
				case 4:
					logger.error(logStatement.statement);
					break;
				case 5:
					logger.fatal(logStatement.statement);
				}
			}
		}
	}
	
	/**
	 * Destroys the native instance only when the handle is nonzero, so calling this twice is
	 * harmless. If destroyInstance throws, the reset below is skipped and the handle keeps its old
	 * value.
	 */
	public void shutdown()
	{
		try
		{
			if (instance != 0L)
				nativeSession.destroyInstance(instance);
			instance = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(FileChunk.concat(-63 - 7, "") + getContextStr() + FileChunk.concat(9 * 49, "") + e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Each call replaces nativeSession and instance with new ones; transcode pairs every init with
	 * a shutdown.
	 */
	public void init()
	{
		try
		{
			nativeSession = new TranscoderSessionNative();
			if (nativeSession == null)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -61 - 29) + getContextStr() + Base64.subSequence("", 5 + 12));
			else
			{
				// A zero handle counts as failure: it is logged as a warning and the license
				// exchange below is skipped.
				instance = nativeSession.createInstance();
				doNativeLogging();
				if (instance == 0L)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 41 * 37) + getContextStr() + FileChunk.concat(58 - 40, ""));
				else
				{
					// Reads two entries from the shared server info and derives a list string from
					// them. The challenge-response below runs only when that list contains the
					// derived entry.
					String strLicenseController = (String)MediaStreamBase.sinfo.get("");
					String strLicensesControllerList = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), strLicenseController);
					if (strLicensesControllerList.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.concat(46 - 15, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
					{
						TranscoderLongByReference newReference = new TranscoderLongByReference();
						// The native instance supplies a 64-bit challenge through the reference
						// object.
						nativeSession.getLicenseChallenge(instance, newReference);
						String strKey = RTMPRequestAdapter.fN(ModuleConnect.getN(149));
						// The key is decoded from hex; the index below wraps at 16, so 16 key
						// bytes are used.
						byte[] bytesKey = BufferUtils.decodeHexString(strKey);
						byte[] data = BufferUtils.longToByteArray(newReference.value);
						// Both start offsets are read before the loop, so later changes to data[3]
						// or data[5] do not move them.
						int loc1 = data[3] & 0xFF;
						int loc2 = data[5] & 0xFF;
						// Runs 16 times over 8 bytes, so each challenge byte is XORed with two
						// different key bytes. Example: loc1=6 and loc2=0 give data[6]^key[0],
						// data[7]^key[1], data[0]^key[2], and so on; on the ninth pass,
						// data[6]^key[8].
						for (int li = 0; li < 16; li++)
							data[(loc1 + li) % 8] = (byte)(data[(loc1 + li) % 8] ^ bytesKey[(loc2 + li) % 16]);

						// The scrambled bytes are packed back into a long and passed to the native
						// instance as the response.
						nativeSession.setLicenseResponse(instance, BufferUtils.byteArrayToLong(data));
					}	
				}
			}	
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.subSequence("", 220 / 71) + getContextStr() + Base64.subSequence("", 58 + 73) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Creates the decoder with YV12 output, sets GPU id -1, initializes it and allocates one
	 * buffer. A nonzero result only logs a warning, so the later steps still run after an earlier
	 * one fails.
	 */
	private final void initVideoDecoder(int videoCodec)
	{
		try
		{
			long result = 0L;
			result = nativeSession.videoDecoderCreate(instance, videoCodec, 0L, TranscoderStream.FOURCC_YV12);
			doNativeLogging();
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1272 / 215, "") + result);
				
			result = nativeSession.videoDecoderSetGPUID(instance, -1L);
			doNativeLogging();
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(51 * 39, "") + result);
			
			result = nativeSession.videoDecoderInitialize(instance);
			doNativeLogging();
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 48 - 61) + result);

			result = nativeSession.videoDecoderBuffersCreate(instance, 1L);
			doNativeLogging();
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(-12 - -52, "") + result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 13 * 41) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates one encoder buffer set and then adds frame buffers to it. The add step is skipped
	 * only when the create call returns nonzero; if the create call throws, result stays 0 and the
	 * add step still runs.
	 */
	public void allocateEncoderBuffers()
	{
		long result = 0L;
		
		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(instance, 1L);
			doNativeLogging();
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(45 * 15, "") + e.toString());
		}
		
		if (result != 0L)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 5 * 43));
			return;
		}
		
		try
		{
			encoderBufferRef.value = -1L;
			// These fixed dimensions match the 800x600 frame size that setupEncoder gives the
			// encoder.
			int frameWidth = 800;
			int frameHeight = 600;
			int addCount = 5;
			int frameFormat = TranscoderStream.FOURCC_YV12;
			
			try
			{
				nativeSession.videoEncoderBufferAdd(instance, frameWidth, frameHeight, addCount, frameFormat, encoderBufferRef);
				doNativeLogging();
			}	
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 27 - 7) + e.toString());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 123 + 53) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Adds an encoder, then applies defaults, frame rate, bitrate, frame size, key-frame-follow,
	 * GPU id and initialization in that order. It stops at the first nonzero result; the encoder
	 * id is kept only in this method.
	 */
	public void setupEncoder(int videoCodec)
	{
		long result = 0L;

		try
		{
			TranscoderLongByReference encoderIDRef = new TranscoderLongByReference();
			// A nonzero result here logs the destination name and codec; none of the configuration
			// steps then run.
			result = nativeSession.videoEncoderAdd(instance, videoCodec, 0L, encoderIDRef);
			if (result != 0L)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(3 + 55, "") + name + Base64.subSequence("", 31 - -58) + FLVUtils.videoCodecToString(videoCodec));
			else
			{
				long encoderId = encoderIDRef.value;
				doNativeLogging();

				// Fixed to false, so the defaults call always receives 0.
				boolean debugMode = false;
				result = nativeSession.videoEncoderSetDefaults(instance, encoderId, debugMode ? 1L : 0L, 0L);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 63 * 35) + name + Base64.subSequence("", -37 - -1) + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence("", 28 - 31) + result);
					return;
				}

				// Takes the frame rate from codecInfo, which the most recent codec config in
				// transcode2 must have filled in.
				result = nativeSession.videoEncoderSetFrameRate(instance, encoderId, codecInfo.getFrameRate());
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 5 * 7) + name + Base64.subSequence("", 789 / 118) + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence("", 491 / 78) + result);
					return;
				}

				// The bitrate value is fixed here and does not come from the parsed settings.
				result = nativeSession.videoEncoderSetBitrate(instance, encoderId, 800000);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 5 * 45) + name + FileChunk.concat(55 * 63, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.concat(1612 / 233, "") + result);
					return;
				}

				int frameWidth = 800;
				int frameHeight = 600;
				// The value 1 becomes 1L in the key-frame-follow call below; GPU id -1 is also
				// used by the decoder.
				int keyFrameFollow = 1;
				long GPUID = -1;

				result = nativeSession.videoEncoderSetFrameSize(instance, encoderId, frameWidth, frameHeight);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 35 - 3) + name + FileChunk.concat(27 * 61, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.concat(17 + 97, "") + result);
					return;
				}

				result = nativeSession.videoEncoderSetKeyFrameFollow(instance, encoderId, keyFrameFollow != 0 ? 1L : 0L);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 39 * 61) + name + Base64.subSequence("", 256 / 44) + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence("", 97 - 71) + result);
					return;
				}

				result = nativeSession.videoEncoderSetGPUID(instance, encoderId, GPUID);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 98 - 15) + name + FileChunk.concat(-34 - -4, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence("", 9 * 9) + result);
					return;
				}

				result = nativeSession.videoEncoderInitialize(instance, encoderId);
				doNativeLogging();
				if (result != 0L)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1260 / 241, "") + name + FileChunk.concat(1197 / 239, "") + FLVUtils.videoCodecToString(videoCodec) + Base64.subSequence("", 44 - -26) + result);
					return;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(403 / 74, "") + name + FileChunk.concat(51 - 62, "") + result);
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call writes a new numbered dump file. Codec config packets prepare the decoder and
	 * encoder. Every other video frame is written to the file, fed to the decoder, and encoded,
	 * and the encoded frames replace the payloads of this call's queued frame packets in arrival
	 * order.
	 */
	public void transcode2(List<AMFPacket> inPackets)
	{
		// Holds the latest codec config packet until the first encoded frame after it can supply
		// new SPS/PPS data.
		AMFPacket out_last_video_packet = null;
		int video_codec = 7;
		List<AMFPacket> track_video_packets = new ArrayList<AMFPacket>();

		String dir = FileChunk.concat(342 / 77, "");
		// Incremented before the name is built, so the first call writes file number 1.
		counter += 1;
		String h264Name = dir + FileChunk.concat(27 * 9, "") + counter + FileChunk.concat(-57 - -39, "");
		long timeStart = System.currentTimeMillis();

		byte[] extradata = null;
		RandomAccessFile h264File = null;
		try
		{
			// If the file cannot be opened, control jumps to the outer catch and no packet in the
			// batch is processed.
			h264File = new RandomAccessFile(h264Name, Base64.subSequence("", 90 + 11));

			// init runs only on the first call for this object; later calls reuse the same native
			// instance.
			if (initPending)
			{
				init();
				initPending = false;
			}
			
			for (AMFPacket inPacket : inPackets)
			{
				int trackType = inPacket.getType();
				long timecode = inPacket.getAbsTimecode();
				int datasize = inPacket.getSize();
				byte[] data = inPacket.getData();

				if (trackType == IVHost.CONTENTTYPE_VIDEO)
				{
					if (FLVUtils.isVideoCodecConfig(inPacket))
					{
						out_last_video_packet = inPacket;
						
						if (h264File != null)
						{
							// Skips the 5-byte video tag header (tag byte, packet type, 3-byte
							// composition time) to reach the AVCC record.
							H264CodecConfigParts avccInfo = H264Utils.breakApartAVCC(data, 5, datasize - 5);
							if (avccInfo != null)
							{
								// write the header: access unit delimiter, SPS and PPS, each behind a start code
								int ai = 0;
								// Layout: start code (4), access unit delimiter (2), start code
								// (4), SPS, start code (4), PPS. Example: a 25-byte SPS and a
								// 4-byte PPS give 10+25+4+4 = 43 bytes. Without any PPS, get(0)
								// throws and the rest of the batch is abandoned.
								extradata = new byte[10 + avccInfo.sps.length + 4 + avccInfo.ppss.get(0).length];

								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 1;

								// Index 5 is the delimiter payload byte, which is rewritten before
								// each frame according to its frame type.
								extradata[ai++] = (byte) 0x09;
								extradata[ai++] = 0;

								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 1;
								System.arraycopy(avccInfo.sps, 0, extradata, ai, avccInfo.sps.length);
								ai += avccInfo.sps.length;

								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 0;
								extradata[ai++] = 1;
								System.arraycopy(avccInfo.ppss.get(0), 0, extradata, ai, avccInfo.ppss.get(0).length);

							}
						}
						
						H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(data, 5);
						if (h264ConfigInfo != null)
						{
							codecInfo = new MediaCodecInfoVideo();
							// Copies from offset 5 to the end of the data array, not just to
							// datasize.
							byte[] avcc = new byte[data.length - 5];
							System.arraycopy(data, 5, avcc, 0, avcc.length);

							codecInfo.setCodecId(video_codec);
							codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264ConfigInfo.width);
							codecInfo.setVideoHeight(h264ConfigInfo.height);
							codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
							codecInfo.setFrameRate(h264ConfigInfo.frameRate);
							codecInfo.setCodecConfig(avcc);
						}
						
						// The decoder is created first, then the encoder buffers, then the
						// encoder; each happens once per object, on the first codec config packet.
						if (decoderPending)
						{
							initVideoDecoder(video_codec);
							decoderPending = false;
						}

						if (encoderPending)
						{
							allocateEncoderBuffers();
							setupEncoder(video_codec);
							encoderPending = false;
						}

						// decoder only
						long result = nativeSession.videoDecoderDecodeCodecConfig(instance, data, 5L, datasize - 5);
						doNativeLogging();
						if (result != 0L)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(1493 / 216, "") + getContextStr() + Base64.subSequence("", 111 + 16) + result);
					}
					else
					{
						boolean isKeyFrame = FLVUtils.isVideoKeyFrame(inPacket);
						int frameType = FLVUtils.getVideoFrameType(inPacket);

						// dump the raw frame to the file
						if ((extradata != null) && (h264File != null))
						{
							// Frame types 1, 2 and 3 set the delimiter byte to 0x10, 0x30 and
							// 0x50; any other type keeps the byte set for the previous frame.
							switch (frameType)
							{
								case 1:
									extradata[5] = (byte) 0x10;
									break;
								case 2:
									extradata[5] = (byte) 0x30;
									break;
								case 3:
									extradata[5] = (byte) 0x50;
									break;
							}
							// The full header with SPS and PPS is written again before every
							// frame, not only once.
							h264File.write(extradata);

							// Converts 4-byte length-prefixed NAL units to start-code form and
							// stops at a truncated length field or an overrunning unit. Example:
							// datasize 20, length 11 at offset 5 gives offset 9, and 9+11 = 20
							// fits, so the unit is written and the loop ends at offset 20.
							for (int offset = 5;;)
							{
								if (offset + 4 > datasize) break;
								int nal_len = BufferUtils.byteArrayToInt(data, offset, 4);
								offset += 4;
								if (offset + nal_len > datasize) break;
								// The first 4 header bytes are the 0 0 0 1 start code.
								h264File.write(extradata, 0, 4);
								h264File.write(data, offset, nal_len);
								offset += nal_len;
								if (offset >= datasize) break;
							}
						}
						
						// decoder only

						int readyFlags = 0;

						// These ids stay 0 in every native call below.
						long videoEncoderID = 0L;
						long decodedBufferID = 0L;
						long encoderFlags = 0L;
						
						List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();

						nativeSession.videoDecoderAddFrame(instance, data, 5L, datasize - 5, timecode, frameType);
						doNativeLogging();

						// Queued in arrival order; encoded frames are paired with these packets
						// oldest-first further down.
						track_video_packets.add(inPacket);

						TranscoderLongByReference flagsRef = new TranscoderLongByReference();

						// Example: a first pass returning flags 6 encodes a frame (readyFlags 2),
						// and a second pass returning 1 sets readyFlags to 3, which ends the loop.
						do
						{
							flagsRef.value = 0L;
							nativeSession.videoDecoderDecode(instance, decodedBufferID, flagsRef);
							doNativeLogging();

							int resultFlags = (int)flagsRef.value;

							// decoder finished, leave the loop after this pass
							if ((resultFlags & 1) == 1)
							{
								readyFlags |= 3;
							}

							// have buffer ID?
							if ((resultFlags & 2) == 2 && (resultFlags & 4) == 4)
							{
								// The frame type given to the encoder comes only from the
								// key-frame test: 1 for a key frame, 2 for any other frame.
								if (isKeyFrame)
									frameType = 1;
								else
									frameType = 2;
								
								try
								{
									nativeSession.videoDecoderTransferFrame(instance, decodedBufferID, decodedBufferID);
									doNativeLogging();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 112 - 90) + e.toString());
								}

								// Nonzero results from adding or collecting frames are logged, and
								// the frames that were collected are still used.
								long result = nativeSession.videoEncoderAddFrame(instance, videoEncoderID, decodedBufferID, encoderFlags, frameType);
								doNativeLogging();
								if (result != 0L)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.concat(873 / 201, "") + name + Base64.subSequence("", 668 / 141) + result);
								
								result = nativeSession.videoEncoderGetEncodedFrames(instance, videoEncoderID, encodedFrames);
								doNativeLogging();
								if (result != 0L)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence("", 3 + 24) + name + FileChunk.concat(31 - 46, "") + result);

								readyFlags |= 2;
							}
						} while ((readyFlags & 3) != 3);

						// Only the first encoded frame after a codec config packet updates that
						// packet, because the reference is cleared after it.
						for (TranscoderPacket nativePacket : encodedFrames)
						{
							// if codec config then update meta data
							if (out_last_video_packet != null)
							{
								if ((nativePacket.buffer != null) && (nativePacket.len > 0L))
								{
									// Looks for SPS/PPS inside the encoded frame; when none is
									// found, the config packet keeps its original payload.
									RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(nativePacket.buffer, 0, (int)nativePacket.len);
									if (configInfo != null)
									{
										byte[] avccData = H264Utils.codecConfigInfoToAVCC(configInfo);
										if (avccData != null)
										{
											H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(avccData, 0);
											if (h264Config != null)
											{
												MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
												codecInfoVideo.setCodecId(IVHost.CODEC_VIDEO_H264);
												codecInfoVideo.setVideoLevel(h264Config.levelIDC);
												codecInfoVideo.setVideoProfile(h264Config.profileIDC);
												codecInfoVideo.setVideoWidth(h264Config.width);
												codecInfoVideo.setVideoHeight(h264Config.height);
												codecInfoVideo.setDisplayWidth(h264Config.displayWidth);
												codecInfoVideo.setDisplayHeight(h264Config.displayHeight);
												codecInfoVideo.setFrameRate(h264Config.frameRate);
												codecInfoVideo.setCodecConfig(avccData);

												// Builds a new config tag: byte 0 is the codec plus
												// 16 (with codec 7, that is 0x17), byte 1 is 0 for
												// config, and bytes 2 to 4 hold a composition time
												// of 0, most significant byte first.
												byte[] updatedData = new byte[5 + avccData.length];

												int compositionTimeMs = 0;
												updatedData[0] = (byte) (video_codec + 16);
												updatedData[1] = 0;
												updatedData[2] = (byte) (compositionTimeMs >> 16 & 0xff);
												updatedData[3] = (byte) (compositionTimeMs >> 8 & 0xff);
												updatedData[4] = (byte) (compositionTimeMs & 0xff);
												System.arraycopy(avccData, 0, updatedData, 5, avccData.length);

												out_last_video_packet.setDataBuffer(updatedData);
											}
										}
									}
								}
								out_last_video_packet = null;
							}

							{
								if ((nativePacket.buffer != null) && (nativePacket.len > 0L))
								{
									if (track_video_packets.size() > 0)
									{
										int compositionTimeMs = 0;

										// Byte 1 is set to 1 for a frame, and byte 0 puts the
										// frame type in the high nibble: type 1 gives 7+16 = 0x17
										// and type 2 gives 7+32 = 0x27.
										byte[] updatedData = new byte[5 + nativePacket.buffer.length];
										updatedData[0] = (byte) (video_codec + (nativePacket.frameType << 4));
										updatedData[1] = 1;
										updatedData[2] = (byte) (compositionTimeMs >> 16 & 0xff);
										updatedData[3] = (byte) (compositionTimeMs >> 8 & 0xff);
										updatedData[4] = (byte) (compositionTimeMs & 0xff);
										System.arraycopy(nativePacket.buffer, 0, updatedData, 5, nativePacket.buffer.length);
										// Replaces the payload of the oldest queued input packet;
										// an encoded frame is dropped when no packet is waiting.
										AMFPacket trackVideoPacket = track_video_packets.remove(0);
										trackVideoPacket.setDataBuffer(updatedData);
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
			WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.subSequence("", 561 / 158) + getContextStr() + FileChunk.concat(41 * 25, "") + e.toString());
		}
		
		// The file is closed even after an error, and any failure to close it is ignored.
		if (h264File != null)
		{
			try
			{
				h264File.close();
			}
			catch (Exception e)
			{
			}
			h264File = null;
		}
		
		long timeEnd = System.currentTimeMillis();
		// Prints to standard output the number of frame packets that never received encoded data,
		// plus the elapsed milliseconds.
		System.out.println(Base64.subSequence("", 2 - -34) + getContextStr() + Base64.subSequence("", 368 / 105) + track_video_packets.size() + Base64.subSequence("", 93 + 60) + (timeEnd - timeStart));

	}
	
	
	/**
	 * Per-object sequence number for the dump file name; only transcode2 increments it.
	 */
	int counter = 0;
	/**
	 * Returns null instead of throwing when the key is missing or the lookup fails, including when
	 * jsonObject itself is null.
	 */
	public JSONObject safeGetJSONObject(JSONObject jsonObject, String key) 
	{
		JSONObject result = null;
		try 
		{
			result = jsonObject.getJSONObject(key);
		} 
		catch (Exception e) 
		{
			result = null;
		} 
		return result;
	}	

	/**
	 * Returns null instead of throwing whenever the lookup fails, including when jsonObject itself
	 * is null.
	 */
	public String safeGetJSONString(JSONObject jsonObject, String key) 
	{
		String result = null;
		try 
		{
			result = jsonObject.getString(key);
		} 
		catch (Exception e) 
		{
			result = null;
		} 
		return result;
	}
	
	/**
	 * Parses the instance's transcoderData JSON, walking from the top object to a nested object,
	 * then the video object, then its frame-size object. A setting is overwritten only when its
	 * value is present and valid, so the defaults set by transcode otherwise remain.
	 */
	public void parseTranscoderData(TranscoderNativeVODTranscoderSettings vodTranscoderSettings, String transcoderData)
	{
		try
		{
			String jsonStr = this.transcoderData;
			if (!jsonStr.startsWith(""))
				jsonStr = "" + jsonStr + "";
			jsonStr = jsonStr.replace("", "");
			
			JSONObject jsonObj = new JSONObject(jsonStr);
			// Prints the whole parsed JSON to standard output on every call.
			System.out.println(FileChunk.concat(-7 - -20, "") + jsonObj.toString());
			
			JSONObject jsonVideo = null;
			JSONObject jsonVideoFrameSize = null;
				
			jsonObj = safeGetJSONObject(jsonObj, Base64.subSequence("", 15 * 41));
			if (jsonObj != null)
			{
				// video
				jsonVideo = safeGetJSONObject(jsonObj, FileChunk.concat(-57 + 115, ""));
				if (jsonVideo != null)
				{
					jsonVideoFrameSize = safeGetJSONObject(jsonVideo, Base64.subSequence("", 1334 / 194));
				}
			}
			
			// video options
			if (jsonVideo != null)
			{
				String videoCodecStr = safeGetJSONString(jsonVideo, Base64.subSequence("", 27 * 57));
				if (videoCodecStr != null)
				{
					// Two reserved prefixes map to -1 and -2, and any other name is looked up as a
					// codec. A failed lookup (-1) is only logged and leaves the setting unchanged.
					if (videoCodecStr.toLowerCase().startsWith(FileChunk.concat(35 * 51, "")))
						vodTranscoderSettings.videoCodec = -1;
					else if (videoCodecStr.toLowerCase().startsWith(Base64.subSequence("", 594 / 159)))
						vodTranscoderSettings.videoCodec = -2;
					else
					{
						int videoCodec = FLVUtils.videoCodecStringToId(videoCodecStr);
						if (videoCodec == -1)
							WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.concat(22 - 34, "") + getContextStr() + FileChunk.concat(119 + 93, "") + videoCodecStr);
						else
							vodTranscoderSettings.videoCodec = videoCodec;
					}
				}
				
				
				String profileStr = safeGetJSONString(jsonVideo, FileChunk.concat(372 / 55, ""));
				if (profileStr != null)
				{
					profileStr = profileStr.toLowerCase();
					// Only two recognized prefixes set the profile (to 2 or 0); anything else is
					// logged and ignored.
					if (profileStr.startsWith(FileChunk.concat(-47 - -45, "")))
						vodTranscoderSettings.videoProfile = 2;
					else if (profileStr.startsWith(Base64.subSequence("", 213 / 56)))
						vodTranscoderSettings.videoProfile = 0;
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(49 * 45, "") + getContextStr() + Base64.subSequence("", 45 * 29) + profileStr);
					}
				}
				
				
				String videoBitratestr = safeGetJSONString(jsonVideo, Base64.subSequence("", 795 / 209));
				if (videoBitratestr != null)
				{
					int videoBitrateK = 0;
					// A value with the reserved prefix is skipped silently. Otherwise, the string
					// must parse as an integer greater than 0; 0, negative or unparsable values
					// are logged and leave the bitrate unchanged.
					if (!videoBitratestr.trim().startsWith(FileChunk.concat(39 * 37, "")))
					{
						try
						{
							videoBitrateK = Integer.parseInt(videoBitratestr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(4 - 21, "") + getContextStr() + FileChunk.concat(3 * 43, "") + videoBitratestr);
						}
						if (videoBitrateK > 0)
							vodTranscoderSettings.videoBitrate = videoBitrateK;
						else
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(218 / 70, "") + getContextStr() + FileChunk.concat(1062 / 223, "") + videoBitratestr);
					}
				}
				
				
				if (jsonVideoFrameSize != null)
				{
					int frameWidth = 0;
					int frameHeight = 0;
					
					
					String elemStr = null;
					elemStr = safeGetJSONString(jsonVideoFrameSize, Base64.subSequence("", 310 / 92));
					if (elemStr != null)
					{
						try
						{
							frameWidth = Integer.parseInt(elemStr);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(17 + 65, "") + getContextStr() + Base64.subSequence("", 33 - -13) + elemStr);
						}
					}	

					elemStr = safeGetJSONString(jsonVideoFrameSize, FileChunk.concat(241 / 70, ""));
					if (elemStr != null)
					{
						try
						{
							frameHeight = Integer.parseInt(elemStr);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -18 - 7) + getContextStr() + FileChunk.concat(40 - 22, "") + elemStr);
						}
					}	

					elemStr = safeGetJSONString(jsonVideoFrameSize, Base64.subSequence("", 23 * 27));
					if (elemStr != null)
					{
						// Only a mode id greater than 0 is stored; 0 or negative ids are logged.
						int frameSizeMode = TranscoderStreamUtils.frameSizeFitModeToId(elemStr);
						if (frameSizeMode <= 0)
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 26 - 7) + getContextStr() + Base64.subSequence("", -54 - -15) + elemStr);
						if (frameSizeMode > 0)
							vodTranscoderSettings.videoFitMode = frameSizeMode;
					}	
					
					// Width and height are applied only together, and only when both parse to
					// values greater than 0.
					if (frameWidth > 0 && frameHeight > 0)
					{
						vodTranscoderSettings.videoWidth = frameWidth;
						vodTranscoderSettings.videoHeight = frameHeight;
					}	
				}
			}
		}		
		catch (Exception e)
		{
			// An exception, such as invalid JSON, is logged; any settings applied before it stay
			// in place.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 630 / 95) + getContextStr() + FileChunk.concat(29 * 33, "") + e.toString());
		}	
	}	
			
	
	/**
	 * Starts from default settings and overlays the JSON settings. Work happens only for H.264
	 * with positive width, height and bitrate; otherwise no packet is changed. Each call uses a
	 * new native instance and maps the outputs back to the inputs by index.
	 */
	public void transcode(List<AMFPacket> inPackets)
	{
		long timeStart = System.currentTimeMillis();
		AMFPacket lastVideoPacket = null;
		List<TranscoderPacket> nativeInPackets = new ArrayList<TranscoderPacket>();
		List<TranscoderPacket> nativeOutPackets = new ArrayList<TranscoderPacket>();
		List<AMFPacket> outAMFPackets = new ArrayList<AMFPacket>();
		
		TranscoderNativeVODTranscoderSettings vodTranscoderSettings = new TranscoderNativeVODTranscoderSettings();
		// -1 means no output codec was set, and the log line below reports that case separately.
		vodTranscoderSettings.videoCodec = -1;
		vodTranscoderSettings.videoImplementation = 0;
		vodTranscoderSettings.videoGPUID = -1;
		vodTranscoderSettings.videoProfile = 0;
		vodTranscoderSettings.videoFitMode = TranscoderStream.FRAMESIZE_FITMODE_STRETCH;
		vodTranscoderSettings.videoWidth = 0;
		vodTranscoderSettings.videoHeight = 0;
		vodTranscoderSettings.videoBitrate = 0;
		vodTranscoderSettings.videoHeader = null;
		
		if (transcoderData != null)
			parseTranscoderData(vodTranscoderSettings, transcoderData);

		if (vodTranscoderSettings.videoCodec != -1)
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 48 - -51) + getContextStr() + Base64.subSequence("", 85 - 44) + FLVUtils.videoCodecToString(vodTranscoderSettings.videoCodec) + FileChunk.concat(919 / 208, "") + vodTranscoderSettings.videoWidth + "" + vodTranscoderSettings.videoHeight + Base64.subSequence("", 44 + 59) + vodTranscoderSettings.videoBitrate);
		else
			WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.concat(1132 / 164, "") + getContextStr() + Base64.subSequence("", 55 * 11) + FileChunk.concat(54 + 42, ""));
		
		
		if (vodTranscoderSettings.videoCodec == IVHost.CODEC_VIDEO_H264
			&& vodTranscoderSettings.videoWidth > 0
			&& vodTranscoderSettings.videoHeight > 0
			&& vodTranscoderSettings.videoBitrate > 0)
		{
			try
			{
				for (AMFPacket inPacket : inPackets)
				{
					int trackType = inPacket.getType();
					if (trackType != IVHost.CONTENTTYPE_VIDEO)
						continue;
					
					// The decode timecode is the packet's absolute timecode plus its video
					// timecode offset.
					long timecode = inPacket.getAbsTimecode();
					timecode += FLVUtils.getVideoTimecodeOffset(inPacket);
					
					int dataSize = inPacket.getSize();
					byte[] data = inPacket.getData();
	
					if (FLVUtils.isVideoCodecConfig(inPacket))
					{
						lastVideoPacket = inPacket;
						H264CodecConfigParts avccInfo = H264Utils.breakApartAVCC(data, 5, dataSize - 5);
						// A config packet with no PPS still becomes lastVideoPacket but does not
						// set a header; when a batch has several config packets, the last one with
						// a PPS sets the header.
						if (avccInfo != null && avccInfo.ppss.size() > 0)
						{
							// write the header
							byte[] startCode = new byte[4];
							startCode[3] = 1;
							// Start code, SPS, start code, PPS, with no access unit delimiter.
							// Example: SPS 25 and PPS 4 give 4+25+4+4 = 37 bytes.
							int headerSize = startCode.length + avccInfo.sps.length + startCode.length + avccInfo.ppss.get(0).length;
	
							int ai = 0;
							vodTranscoderSettings.videoHeader = new byte[headerSize];
	
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 1;
							System.arraycopy(avccInfo.sps, 0, vodTranscoderSettings.videoHeader, ai, avccInfo.sps.length);
							ai += avccInfo.sps.length;
	
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 0;
							vodTranscoderSettings.videoHeader[ai++] = 1;
							System.arraycopy(avccInfo.ppss.get(0), 0, vodTranscoderSettings.videoHeader, ai, avccInfo.ppss.get(0).length);
						}
					}
					
					else
					{
						TranscoderPacket nativeInPacket = new TranscoderPacket();
						// The native packet points at the original array from offset 5; the bytes
						// are not copied.
						nativeInPacket.buffer = data;
						nativeInPacket.offset = 5;
						nativeInPacket.len = dataSize - 5;
						nativeInPacket.timecode = timecode;
						nativeInPacket.frameType = FLVUtils.getVideoFrameType(inPacket);
						nativeInPackets.add(nativeInPacket);
						// Kept index-aligned with nativeInPackets, so the n-th output frame
						// replaces the n-th frame packet.
						outAMFPackets.add(inPacket);
					}					
				}		
			}
			catch (Exception e)
			{
				// Packets gathered before the exception are still transcoded.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 5 * 9) + getContextStr() + Base64.subSequence("", 51 + 26) + e.toString());
			}

			try
			{
				init();
				// If vodTranscodeFrames throws, shutdown is skipped and the instance handle keeps
				// its value.
				nativeSession.vodTranscodeFrames(instance, vodTranscoderSettings, nativeInPackets.toArray(new TranscoderPacket[nativeInPackets.size()]), nativeOutPackets);
				doNativeLogging();
				shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.concat(71 + 41, "") + getContextStr() + Base64.subSequence("", 48 + 47) + e.toString());
			}

			try
			{
				if (nativeOutPackets.size() > 0)
				{
					// If the counts differ, the mismatch is logged and every packet stays
					// unchanged.
					if (nativeOutPackets.size() == outAMFPackets.size())
					{
						int videoCodec = 7;
						// Frame payloads are replaced only when the batch contained a codec config
						// packet.
						if (lastVideoPacket != null)
						{
							TranscoderPacket firstOutPacket = nativeOutPackets.get(0);
							if (firstOutPacket != null)
							{
								// update track info
								RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(firstOutPacket.buffer, 5, firstOutPacket.buffer.length - 5);
								if (configInfo != null)
								{
									byte[] avccData = H264Utils.codecConfigInfoToAVCC(configInfo);
									if (avccData != null)
									{
										byte[] updatedData = new byte[5 + avccData.length];
		
										int compositionTimeMs = 0;
										// With codec 7, the config tag byte is 7+16 = 0x17,
										// followed by packet type 0 and a composition time of 0.
										updatedData[0] = (byte) (videoCodec + 16);
										updatedData[1] = 0;
										updatedData[2] = (byte) (compositionTimeMs >> 16 & 0xff);
										updatedData[3] = (byte) (compositionTimeMs >> 8 & 0xff);
										updatedData[4] = (byte) (compositionTimeMs & 0xff);
										System.arraycopy(avccData, 0, updatedData, 5, avccData.length);
										lastVideoPacket.setDataBuffer(updatedData);
									}
								}
							}
							
							int outCount = nativeOutPackets.size();
							for (int count = 0; count < outCount; count++)
							{
								AMFPacket outAMFPacket = outAMFPackets.get(count);
								TranscoderPacket nativeOutPacket = nativeOutPackets.get(count);
								
								int compositionTimeMs = 0;
								// The native buffer's own first 5 bytes are overwritten in place
								// and the buffer becomes the packet payload. Example: frame type 2
								// gives 7+32 = 0x27.
								nativeOutPacket.buffer[0] = (byte) (videoCodec + (nativeOutPacket.frameType << 4));
								nativeOutPacket.buffer[1] = 1;
								nativeOutPacket.buffer[2] = (byte) (compositionTimeMs >> 16 & 0xff);
								nativeOutPacket.buffer[3] = (byte) (compositionTimeMs >> 8 & 0xff);
								nativeOutPacket.buffer[4] = (byte) (compositionTimeMs & 0xff);
								outAMFPacket.setDataBuffer(nativeOutPacket.buffer);
							}
						}
					}
					else
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.concat(425 / 137, "") + getContextStr() + FileChunk.concat(1527 / 254, "") + outAMFPackets.size() + FileChunk.concat(1230 / 221, "") + nativeOutPackets.size());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", -9 - 57) + getContextStr() + FileChunk.concat(51 - -43, "") + e.toString());
			}
		}
		
		long timeEnd = System.currentTimeMillis();
		// Logged even when transcoding was skipped, in which case both counts are 0.
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.concat(17 * 23, "") + getContextStr() + Base64.subSequence("", 365 / 57) + nativeInPackets.size() + FileChunk.concat(34 - -16, "") + nativeOutPackets.size() + FileChunk.concat(188 / 60, "") + (timeEnd - timeStart));
	}
}
