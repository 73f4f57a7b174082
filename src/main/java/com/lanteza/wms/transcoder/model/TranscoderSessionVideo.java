package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSessionVideo
{
	private Object lock = new Object();
	
	/**
	 * Number of encodes that need to be created for the source video.
	 */
	private int encoderCount = 0;
	
	/**
	 * Number of encodes that will be just passing the source video through without decoding and encoding
	 */
	private int passThroughCount = 0;

	/**
	 * Video Codec used by the ingest source video
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	/**
	 * used to configure the decoder
	 */
	private ICodecConfigInfoVideo decoderConfigInfo = null;

	/**
	 * List of packets waiting to be decoded
	 */
	private List<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	
	/**
	 * Indicates if this track is still processing the last packet pulled off the pending packet list.
	 */
	private boolean packetInProcess = false;
	
	/**
	 * The next decoded frame that hasn't been processed yet.
	 */
	private long decoderCurrentFrame = 0;
	
	/**
	 * The number of frames sent out by the decoder.
	 */
	private long decoderSentFrames = 0;

	/**
	 * Maximum number of decoded frames that may be pending at once
	 */
	private long decoderTotalFrames = 1;

	/**
	 * Stores the codec provided for the decoder to use
	 */
	private int decoderCodec = -1;

	/*
	 * Stores the decoded frames waiting to be scaled
	 */
	private List<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	
	/*
	 * Stores the index of all of the pending encoded frames.
	 * This allows the system to be sure all encoders finish encoding a frame before decoding the next frame.
	 */
	private Map<Long,EncoderFrameHolder> encoderFrameHolders = new HashMap<Long,EncoderFrameHolder>();
	
	/**
	 * The current set of encoded frames for all encoders.
	 * We know all encoders have finished encoding a frame when the encoderSentFrames values is equal to this number.
	 */
	private long encoderCurrentFrame = 0;

	/**
	 * The next frame number being send to the encoder
	 */
	private long encoderSentFrames = 0;
	
	/**
	 * Maximum number of frames that may be pending in the encoders at once
	 */
	private long encoderTotalFrames = 1;

	/**
	 * Stores the last source video width seen by the decoder
	 */
	private int  decoderWidth = 0;
	
	/**
	 * Stores the last source video height seen by the decoder
	 */
	private int decoderHeight = 0;

	/**
	 * Stores the last source frame rate seen by the decoder
	 */
	private double decoderFrameRate = 0;

	/**
	 * Indicates how to filter the source frames being decoded (VIDEO_SEND_*)
	 */
	private int decoderFilter = 0;

	/**
	 * If true we will wait to decode the next frame until we get a key frame
	 * This happens when the video decoder needs a key frame to start back up after being reset or the video decoder has been set to only decode key frames.
	 */
	private boolean waitForKeyFrame = true;
	
	/**
	 * Indicates if the last frame decoded was a key frame
	 */
	private boolean lastDecodeKeyFrame = true;
	
	/**
	 * Indicates the frame sizes supported by all of the encoders
	 */
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizes = new HashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();

	/**
	 * The encode sessions by name
	 */
	private Map<String,TranscoderSessionVideoEncode> encodeSessions = new HashMap<String,TranscoderSessionVideoEncode>();
	
	/**
	 * Listeners notified around the decoding and scaling of each frame
	 */
	private Set<ITranscoderVideoDecoderNotify> frameListeners = new HashSet<ITranscoderVideoDecoderNotify>();

	public void addFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoDecoderNotify listener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}

	private final List<ITranscoderVideoDecoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoDecoderNotify> frameListenersCopy = null;

		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				frameListenersCopy = new ArrayList<ITranscoderVideoDecoderNotify>();
				frameListenersCopy.addAll(frameListeners);
			}
		}

		return frameListenersCopy;
	}

	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoDecoderNotify listener : frameListenersCopy)
				try
				{
					listener.onBeforeDecodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.subSequence("", 99 + 40) + e.toString());
				}
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoDecoderNotify listener : frameListenersCopy)
				try
				{
					listener.onAfterDecodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(FileChunk.concat(31 - -36, "") + e.toString());
				}
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoDecoderNotify listener : frameListenersCopy)
				try
				{
					listener.onBeforeScaleFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(Base64.subSequence("", 87 + 5) + e.toString());
				}
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoDecoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoDecoderNotify listener : frameListenersCopy)
				try
				{
					listener.onAfterScaleFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideo.class).error(FileChunk.concat(63 * 41, "") + e.toString());
				}
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode session = new TranscoderSessionVideoEncode(name);
		synchronized (lock)
		{
			encodeSessions.put(name, session);
		}
		return session;
	}
	
	public TranscoderSessionVideoEncode getEncode(String name)
	{
		TranscoderSessionVideoEncode encodeSession = null;
		
		synchronized (lock)
		{
			encodeSession = encodeSessions.get(name);
		}
		return encodeSession;
	}
	
	
	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		List<TranscoderSessionVideoEncode> encodeSessionArray = new ArrayList<TranscoderSessionVideoEncode>();
		synchronized (lock)
		{
			encodeSessionArray.addAll(encodeSessions.values());
		}
		
		return encodeSessionArray;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Add a frame to count before allowing the decoder to move on to the next frame.
	 */
	public void addEncoderFrameCounter(long onFrame,int encoderCount)
	{
		synchronized (lock)
		{
			EncoderFrameHolder holder = new EncoderFrameHolder();
			holder.frameNumber = onFrame;
			holder.pendingCount = encoderCount;
			encoderFrameHolders.put(new Long(onFrame), holder);
		}
	}
	
	public void markEncoderAllFramesDone()
	{
		synchronized (lock)
		{
			decoderCurrentFrame++;
		}
	}
	
	/**
	 * Indicate this encoder has finished encoding the current frame
	 */
	public void markEncoderFrameDone(long onFrame)
	{
		Long keyLong = new Long(onFrame);
		
		synchronized (lock)
		{
			EncoderFrameHolder holder = encoderFrameHolders.get(keyLong);
			if (holder == null)
				return;

			holder.pendingCount--;
			
			// This was the last encoder finishing this frame. Move the total encoders finished to the next frame index.
			if (holder.pendingCount <= 0)
			{
				encoderCurrentFrame++;
				encoderFrameHolders.remove(keyLong);
			}
		}
	}
	
	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		TranscoderDecodedFrame ret = null;
		
		synchronized (lock)
		{
			if (scalerFrames.size() > 0)
				ret = scalerFrames.remove(0);
		}
		
		return ret;
	}
	
	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized (lock)
		{
			scalerFrames.add(decodedFrame);
		}
	}
	
	
	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		List<TranscoderVideoFrameSizeHolder> ret = new ArrayList<TranscoderVideoFrameSizeHolder>();
		synchronized (lock)
		{
			ret.addAll(encoderFrameSizes.values());
		}
		return ret;
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		TranscoderVideoFrameSizeHolder ret = null;
		synchronized (lock)
		{
			ret = encoderFrameSizes.get(frameSize);
		}
		return ret;
	}
	
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized (lock)
		{
			TranscoderVideoFrameSizeHolder ret = new TranscoderVideoFrameSizeHolder(frameSize);
			encoderFrameSizes.put(frameSize, ret);
		}
	}
	
	/**
	 * Return the next frame number to decode, or -1 if too many decoded frames are still waiting for the encoders.
	 */
	public long getDecoderNextFrame()
	{
		synchronized (lock)
		{
			long ret;
			
			if (decoderSentFrames - decoderCurrentFrame >= decoderTotalFrames)
				ret = -1;
			else
				ret = decoderSentFrames;
			
			return ret;
		}
	}

	/**
	 * Return the next frame number to encode, or -1 if too many frames are still pending in the encoders.
	 */
	public long getEncoderNextFrame()
	{
		synchronized (lock)
		{
			long ret;
			
			if (encoderSentFrames - encoderCurrentFrame >= encoderTotalFrames)
				ret = -1;
			else
				ret = encoderSentFrames;
			
			return ret;
		}
	}
	
	public boolean isScalerWorkWaiting()
	{
		boolean ret;
		
		synchronized (lock)
		{
			ret = scalerFrames.size() > 0 && encoderSentFrames - encoderCurrentFrame < encoderTotalFrames;
		}
		
		return ret;
		
	}
	
	public boolean isDecoderWorkWaiting()
	{
		boolean ret;
		
		synchronized (lock)
		{
			ret = (packetInProcess || packets.size() > 0) && decoderSentFrames - decoderCurrentFrame < decoderTotalFrames;
		}
		
		return ret;
		
	}
	
	public void addPacket(TranscoderAMFPacketHolder packet)
	{
		synchronized (lock)
		{
			packets.add(packet);
		}
	}
	
	public TranscoderAMFPacketHolder peekPacket()
	{
		TranscoderAMFPacketHolder ret = null;
		
		synchronized (lock)
		{
			if (packets.size() > 0)
				ret = packets.get(0);
		}
		
		return ret;
	}
	
	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized (lock)
		{
			if (packets.size() > 0)
				return packets.remove(0);
		}
		return null;
	}
	
	public int getPacketCount()
	{
		synchronized (lock)
		{
			return packets.size();
		}
	}
	
	public long getDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return decoderCurrentFrame;
		}
	}

	public void setDecoderCurrentFrame(long decoderCurrentFrame)
	{
		synchronized (lock)
		{
			this.decoderCurrentFrame = decoderCurrentFrame;
		}
	}

	public long incDecoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++this.decoderCurrentFrame;
		}
	}

	public long getDecoderSentFrames()
	{
		synchronized (lock)
		{
			return decoderSentFrames;
		}
	}

	public void setDecoderSentFrames(long decodedFrames)
	{
		synchronized (lock)
		{
			this.decoderSentFrames = decodedFrames;
		}
	}

	public long incDecoderSentFrames()
	{
		synchronized (lock)
		{
			return ++this.decoderSentFrames;
		}
	}

	public long getDecoderTotalFrames()
	{
		synchronized (lock)
		{
			return decoderTotalFrames;
		}
	}

	public void setDecoderTotalFrames(long decoderTotalFrames)
	{
		synchronized (lock)
		{
			this.decoderTotalFrames = decoderTotalFrames;
		}
	}

	public int getEncoderCount()
	{
		synchronized (lock)
		{
			return encoderCount;
		}
	}

	public void setEncoderCount(int encoders)
	{
		synchronized (lock)
		{
			this.encoderCount = encoders;
		}
	}

	public int getDecoderCodec()
	{
		synchronized (lock)
		{
			return decoderCodec;
		}
	}

	public void setDecoderCodec(int videoCodec)
	{
		synchronized (lock)
		{
			this.decoderCodec = videoCodec;
		}
	}

	public long getEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return encoderCurrentFrame;
		}
	}

	public void setEncoderCurrentFrame(long encodedFrames)
	{
		synchronized (lock)
		{
			this.encoderCurrentFrame = encodedFrames;
		}
	}

	public long incEncoderCurrentFrame()
	{
		synchronized (lock)
		{
			return ++this.encoderCurrentFrame;
		}
	}

	public long getEncoderSentFrames()
	{
		synchronized (lock)
		{
			return encoderSentFrames;
		}
	}

	public void setEncoderSentFrames(long encodedSentFrames)
	{
		synchronized (lock)
		{
			this.encoderSentFrames = encodedSentFrames;
		}
	}
	
	public long incEncoderSentFrames()
	{
		synchronized (lock)
		{
			return ++this.encoderSentFrames;
		}
	}

	public long getEncoderTotalFrames()
	{
		synchronized (lock)
		{
			return encoderTotalFrames;
		}
	}

	public void setEncoderTotalFrames(long encoderTotalFrames)
	{
		synchronized (lock)
		{
			this.encoderTotalFrames = encoderTotalFrames;
		}
	}

	public ICodecConfigInfoVideo getDecoderConfigInfo()
	{
		synchronized (lock)
		{
			return decoderConfigInfo;
		}
	}

	public void setDecoderConfigInfo(ICodecConfigInfoVideo decoderConfigInfo)
	{
		synchronized (lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized (lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized (lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public int getPassThroughCount()
	{
		synchronized (lock)
		{
			return passThroughCount;
		}
	}

	public void setPassThroughCount(int passThroughCount)
	{
		synchronized (lock)
		{
			this.passThroughCount = passThroughCount;
		}
	}

	public int getDecoderWidth()
	{
		synchronized (lock)
		{
			return decoderWidth;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized (lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public int getDecoderHeight()
	{
		synchronized (lock)
		{
			return decoderHeight;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized (lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized (lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized (lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized (lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized (lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public int getDecoderFilter()
	{
		synchronized (lock)
		{
			return decoderFilter;
		}
	}

	public void setDecoderFilter(int decoderFilter)
	{
		synchronized (lock)
		{
			// If a filter was on and now it is off set wait for
			// key frame
			if (decoderFilter == VIDEO_SEND_ALL && (this.decoderFilter == VIDEO_SEND_KEY || this.decoderFilter == VIDEO_SEND_NONE))
				this.waitForKeyFrame = true;

			this.decoderFilter = decoderFilter;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized (lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized (lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized (lock)
		{
			return codecInfo;
		}
	}
	
	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized (lock)
		{
			this.codecInfo = codecInfo;
		}
	}
	
	
	/**
	 * A struct to hold the number of remaining encoders that need to finish processing a frame.
	 * After they have all finished we move on to the next frame number.
	 */
	class EncoderFrameHolder
	{
		long frameNumber = 0;
		int  pendingCount = 0;
	}

	public static final int VIDEO_SEND_ALL = 0;
	public static final int VIDEO_SEND_KEY = 1;
	public static final int VIDEO_SEND_NONE = 255;
}
