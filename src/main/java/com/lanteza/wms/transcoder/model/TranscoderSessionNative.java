/*
 * Wraps a native transcoding engine for Java. Loading the class runs a static block once: it reads
 * a file under the native library directory, passes lines from it to System.load, and then calls
 * nativeInitialize. Every other member is a JNI entry point returning a long. Apart from
 * nativeInitialize and createInstance, each native call takes an instanceId as its first argument,
 * so one engine instance is threaded through the decoder, encoder, license and log calls.
 * Constants give buffer sizes, result bit masks and H.264 profile codes as plain longs for passing
 * across the native boundary.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes; the MP3 and G711 values are equal at 2048, twice the AAC
	 * value.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048L;

	public static final long CODEC_IMPL_DEFAULT = 0L;

	/**
	 * Each DECODERESULT_ value is a distinct single bit, so several can be combined in one long
	 * and tested with a bitwise AND. For example, 0x2 | 0x4 gives 0x6, which matches both
	 * FRAMEREADY and FRAMEVALID but not FRAMEDONE.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x1L;
	public static final long DECODERESULT_FRAMEREADY = 0x2L;
	public static final long DECODERESULT_FRAMEVALID = 0x4L;
	public static final long DECODERESULT_FRAMESKIP = 0x8L;
	public static final long DECODERESULT_FRAMEERROR = 0x10L;
	public static final long DECODERESULT_SEQHEADER = 0x20L;
	public static final long DECODERESULT_ERROR = 0x40L;
	
	/**
	 * Profile codes run consecutively from BASELINE (0) through LAST_H264_TYPE (27). Adding a
	 * profile in the middle shifts every later value the native side receives.
	 */
	public static final long H264_BASELINE = 0L;
	public static final long H264_CIF = H264_BASELINE + 1L;
	public static final long H264_MAIN = H264_BASELINE + 2L;
	public static final long H264_SVCD = H264_BASELINE + 3L;
	public static final long H264_D1 = H264_BASELINE + 4L;
	public static final long H264_HIGH = H264_BASELINE + 5L;
	public static final long H264_DVD = H264_BASELINE + 6L;
	public static final long H264_HD_DVD = H264_BASELINE + 7L;
	public static final long H264_BD = H264_BASELINE + 8L;
	public static final long H264_BD_HDMV = H264_BASELINE + 9L;
	public static final long H264_PSP = H264_BASELINE + 10L;
	public static final long H264_HDTV_720p = H264_BASELINE + 11L;
	public static final long H264_HDTV_1080i = H264_BASELINE + 12L;
	public static final long H264_iPOD = H264_BASELINE + 13L;
	public static final long H264_AVCHD = H264_BASELINE + 14L;
	public static final long H264_iPOD_640x480 = H264_BASELINE + 15L;
	public static final long H264_1SEG = H264_BASELINE + 16L;
	public static final long H264_INTRA_HIGH_10 = H264_BASELINE + 17L;
	public static final long H264_INTRA_CLASS_50 = H264_BASELINE + 18L;
	public static final long H264_INTRA_CLASS_100 = H264_BASELINE + 19L;
	public static final long H264_PSP_480x270 = H264_BASELINE + 20L;
	public static final long H264_PSP_640x480 = H264_BASELINE + 21L;
	public static final long H264_DIVX = H264_BASELINE + 22L;
	public static final long H264_FLASH_LOWRES = H264_BASELINE + 23L;
	public static final long H264_FLASH_HIGHRES = H264_BASELINE + 24L;
	public static final long H264_3GP = H264_BASELINE + 25L;
	public static final long H264_SILVERLIGHT = H264_BASELINE + 26L;
	public static final long H264_LAST_H264_TYPE = H264_BASELINE + 27L;
	/**
	 * Stands apart from the consecutive run at 64, well past LAST_H264_TYPE, so it is not covered
	 * by a range check against 0..27.
	 */
	public static final long H264_HD_DVD_BD_MV = 64L;

	/**
	 * Starts true and is cleared on the first pass through the static block under the lock. The
	 * loading and nativeInitialize steps therefore run at most once.
	 */
	private static boolean initialized = true;

	private static Object lock = new Object();

	static
	{
		synchronized(lock)
		{
			if (initialized)
			{
				initialized = false;

				String nativeLibsPath = Bootstrap.getNativeLibPath();
								
 				// Declared outside the try so the close step further down can reach it, whether
 				// reading succeeded or the outer catch ran.
 				BufferedReader in = null;
				try
				{
					File filePath = new File(nativeLibsPath + Base64.subSequence("", -48 - 31));
					// When the list file is absent, only a warning is logged and no library is
					// loaded, yet execution still reaches nativeInitialize below.
					if (!filePath.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.concat(9 * 15, "") + nativeLibsPath);
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.concat(61 * 41, "") + nativeLibsPath + FileChunk.concat(152 / 48, ""));
						
						// Load each native library listed in the file
						in = new BufferedReader(new FileReader(filePath));
						String line = null;
						// readLine returns null at end of file, which ends the loop; an empty file
						// loads nothing.
						while((line = in.readLine()) != null)
						{
							line = line.trim();
							if (line.startsWith("") || line.length() == 0)
								continue;
							
							String libPath = line.startsWith("") ? line : nativeLibsPath + "" + line;

							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.subSequence("", 63 - -46) + libPath);

							// Each load has its own try, so one library that fails to link logs a
							// warning and the loop moves on to the next line instead of aborting
							// the rest.
							try
							{
								System.load(libPath);
							}
							catch(Exception | UnsatisfiedLinkError e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.concat(76 - 47, "") + nativeLibsPath + "" + line);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence("", 86 + 122) + nativeLibsPath);
				}
				
				// Runs after the main try whether or not it threw an Exception. Setting in to null
				// after close leaves no handle to the closed reader.
				try
				{
					if (in != null)
						in.close();
					in = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.subSequence("", 746 / 149) + e.toString());
				}
				
				// nativeInitialize is an instance method, so a throwaway object is created just to
				// call it. If no loaded library supplies its implementation, the JVM throws
				// UnsatisfiedLinkError here, nothing catches it, and class initialization fails.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}

	public native long nativeInitialize();

	/**
	 * createInstance takes no id and returns a long. destroyInstance and all the calls below take
	 * an instanceId.
	 */
	public native long createInstance();
	public native long destroyInstance(long instanceId);
	/**
	 * The TranscoderLongByReference argument is a holder object the native side can write into,
	 * separate from the long return value. The same pattern recurs in the encoder-add,
	 * sample-rate, channel and decode calls.
	 */
	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference licenseChallenge);
	public native long setLicenseResponse(long instanceId, long licenseResponse);
	/**
	 * Takes settings and an input packet array in one call, with a caller-supplied List for the
	 * transcoded packets.
	 */
	public native long vodTranscodeFrames(
			long instanceId,
			TranscoderNativeVODTranscoderSettings nativeVODTranscoderSettings,
			TranscoderPacket[] packets,
			List<TranscoderPacket> transcodedPackets);

	/**
	 * Each decoder-create call exists in two overloads, one with an extra codecImplType argument
	 * and one without. The video decoder calls take only the instanceId, not a decoder id.
	 */
	public native long videoDecoderCreate(long instanceId, long codec, long codecType, long codecImplType);
	public native long videoDecoderCreate(long instanceId, long codec, long codecType);
	public native long videoDecoderBuffersCreate(long instanceId, long decoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame tmpVideoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long bufferId, TranscoderNativeVideoFrame overlayVideoFrame);
	public native long videoDecoderSetGPUID(long instanceId, long gpuId);
	public native long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoDecoderInitialize(long instanceId);
	public native long videoDecoderDecodeCodecConfig(long instanceId, byte[] buffer, long offset, long size);
	public native long videoDecoderAddFrame(long instanceId, byte[] buffer, long offset, long size, long pts, long flags);
	public native long videoDecoderDecode(long instanceId, long bufferId, TranscoderLongByReference result);
	public native long videoDecoderTransferFrame(long instanceId, long bufferId, long transcoderFrameId);

	/**
	 * Encoder buffers take both the video decoder id and a buffer id. videoEncoderBufferAdd has
	 * two overloads: one takes an explicit width and height, the other a transcoderFrameId.
	 */
	public native long videoEncoderBufferSetsCreate(long instanceId, long videoDecoderId);
	public native long videoEncoderBufferAdd(long instanceId, long videoDecoderId, long bufferId, long width, long height, TranscoderLongByReference encoderBufferId);
	public native long videoEncoderBufferAdd(long instanceId, long videoDecoderId, long bufferId, long transcoderFrameId, TranscoderLongByReference encoderBufferId);
	public native long videoEncoderBufferGetVideoFrame(long instanceId, long videoDecoderId, long videoEncoderBufferId, TranscoderNativeVideoFrame tmpVideoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long videoDecoderId, long videoEncoderBufferId, TranscoderNativeVideoFrame overlayVideoFrame);
	/**
	 * Crop, source rectangle, padding and destination rectangle are each passed as a long array
	 * whose layout is fixed by the native side.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long bufferId, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long instanceId, long bufferId, long[] sourceRect);
	public native long videoEncoderBufferSetPadding(long instanceId, long bufferId, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long instanceId, long bufferId, long[] destinationRect);
		
	/**
	 * videoEncoderAdd ties the new encoder to an encoder buffer and hands back its id through a
	 * holder. The setters and Initialize that follow all take that videoEncoderId.
	 */
	public native long videoEncoderAdd(long instanceId, long videoEncoderBufferId, long codec, TranscoderLongByReference videoEncoderId);
	public native long videoEncoderSetDefaults(long instanceId, long videoEncoderId, long codec, long codecType);
	public native long videoEncoderSetBitrate(long instanceId, long videoEncoderId, long bitRate);
	public native long videoEncoderSetFrameSize(long instanceId, long videoEncoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceId, long videoEncoderId, long keyFrameFollow);
	public native long videoEncoderSetFrameRate(long instanceId, long videoEncoderId, double frameRate);
	public native long videoEncoderSetGPUID(long instanceId, long videoEncoderId, long gpuId);
	public native long videoEncoderGetParameterValues(long instanceId, long videoEncoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderSetParameterValues(long instanceId, long videoEncoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long videoEncoderInitialize(long instanceId, long videoEncoderId);
	/**
	 * The frame timestamp is given as ptsDiff, unlike the decoder calls, which take pts.
	 */
	public native long videoEncoderAddFrame(long instanceId, long videoEncoderId, long encoderBufferId, long ptsDiff, long flags);
	public native long videoEncoderGetEncodedFrames(long instanceId, long videoEncoderId, List<TranscoderPacket> newEncodedVideoPackets);

	/**
	 * The audio decoder calls take only the instanceId. They split decoding into codec config,
	 * first frame and later frames, with a query for whether the first frame is done.
	 */
	public native long audioDecoderCreate(long instanceId, long codec, long codecType, long codecImplType);
	public native long audioDecoderCreate(long instanceId, long codec, long codecType);
	public native long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioDecoderInitialize(long instanceId);
	public native long audioDecoderDecodeCodecConfig(long instanceId, byte[] buffer, long offset, long size);
	public native long audioDecoderIsFirstFrameDecoded(long instanceId);
	public native long audioDecoderDecodeFirstFrame(long instanceId, byte[] buffer, long offset, long size);
	public native long audioDecoderDecodeFrame(long instanceId, byte[] buffer, long offset, long size, long pts, long flags);
	public native long audioDecoderResetDecodedFrameState(long instanceId);
	public native long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long instanceId, long decoderId);
	/**
	 * Takes both a buffer count and a per-buffer size, unlike audioDecoderBuffersCreate, which
	 * takes only the decoder id.
	 */
	public native long audioDecoderBuffersAllocate(long instanceId, long decoderId, long numBuffers, long buffSize);

	/**
	 * Audio encoders are added by codec and codecType, and their id comes back through the holder.
	 * Sample rate, channels, quality (a double) and bitrate are set per encoder id.
	 */
	public native long audioEncoderAdd(long instanceId, long codec, long codecType, TranscoderLongByReference audioEncoderId);
	public native long audioEncoderSetSampleRate(long instanceId, long audioEncoderId, long sampleRate);
	public native long audioEncoderSetChannels(long instanceId, long audioEncoderId, long channels);
	public native long audioEncoderSetQuality(long instanceId, long audioEncoderId, double quality);
	public native long audioEncoderSetBitrate(long instanceId, long audioEncoderId, long bitRate);
	public native long audioEncoderSetParameterValues(long instanceId, long audioEncoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderGetParameterValues(long instanceId, long audioEncoderId, TranscoderNativeParameterValue[] parameterValues);
	public native long audioEncoderInitialize(long instanceId, long audioEncoderId);
	/**
	 * Header packets and encoded sample packets are both delivered into caller-supplied packet
	 * lists.
	 */
	public native long audioEncoderGetHeaders(long instanceId, long audioEncoderId, List<TranscoderPacket> encodedAudioPackets);
	public native long audioEncoderAddSampleBuffer(long instanceId, long audioEncoderId, long audioEncoderBufferId, List<TranscoderPacket> encodedAudioPackets);

	/**
	 * Log statements from the native side are gathered into a caller-supplied list for the given
	 * instance.
	 */
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> logStatements);
}
