/*
 * Holds the settings of one video encode: its name, target width, height and frame rate, its
 * frame-skip and key-frame-only options, its codec info and a setup flag. Each of these settings
 * except the name is read and written inside a block synchronized on lock, and setLock can swap
 * that monitor for one shared with other objects. Listeners added with addFrameListener are called
 * by notifyOnBeforeEncodeFrame and notifyOnAfterEncodeFrame, which loop over a snapshot of the
 * listener set taken by copyFrameListeners. The name is fixed by the constructor and read without
 * locking.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TranscoderSessionVideoEncode
{
	private String name = null;
	private int    encoderWidth = 0;
	private int    encoderHeight = 0;
	private double encoderFrameRate = 0;
	/**
	 * Starts as a private monitor; replacing it through setLock lets callers make these accessors
	 * exclude each other with code that synchronizes on the same object.
	 */
	private Object  lock = new Object();
	
	/**
	 * Number of frames this encoder is to skip
	 */
	private int skipFrameCount = 0;
	
	/**
	 * If true only key frames are encoded
	 */
	private boolean keyFramesOnly = false;;
	
	/**
	 * The number of frames skipped by this encoder
	 */
	private int framesSkipped = 0;
	
	public void addFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			frameListeners.add(listener);
		}
	}

	public boolean removeFrameListener(ITranscoderVideoEncoderNotify listener)
	{
		synchronized (frameListeners)
		{
			return frameListeners.remove(listener);
		}
	}

	/**
	 * Returns null rather than an empty list when there are no listeners, so callers must check
	 * for null. Copying under the set's monitor lets callbacks run without holding it, and a
	 * listener may add or remove listeners during its callback without disturbing the loop.
	 */
	private final List<ITranscoderVideoEncoderNotify> copyFrameListeners()
	{
		List<ITranscoderVideoEncoderNotify> frameListenersCopy = null;

		synchronized (frameListeners)
		{
			if (frameListeners.size() > 0)
			{
				frameListenersCopy = new ArrayList<ITranscoderVideoEncoderNotify>();
				frameListenersCopy.addAll(frameListeners);
			}
		}

		return frameListenersCopy;
	}

	/**
	 * Each listener gets this session, the stream and the frame number; an exception from one
	 * listener is logged and the remaining listeners are still called.
	 */
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoEncoderNotify listener : frameListenersCopy)
				try
				{
					listener.onBeforeEncodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.subSequence("", -15 + 46) + e.toString());
				}
	}

	/**
	 * Follows the same snapshot, null-check and log-and-continue pattern as
	 * notifyOnBeforeEncodeFrame.
	 */
	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo streamSource,long frameNumber)
	{
		List<ITranscoderVideoEncoderNotify> frameListenersCopy = copyFrameListeners();
		if (frameListenersCopy != null)
			for(ITranscoderVideoEncoderNotify listener : frameListenersCopy)
				try
				{
					listener.onAfterEncodeFrame(this, streamSource, frameNumber);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionVideoEncode.class).error(Base64.subSequence("", 34 + 63) + e.toString());
				}
	}

	/**
	 * Guarded by its own monitor rather than lock, so registering listeners does not wait on
	 * threads that hold lock. The field initializer runs before the constructor body, so the set
	 * is never null when any method uses it.
	 */
	private Set<ITranscoderVideoEncoderNotify> frameListeners = new HashSet<ITranscoderVideoEncoderNotify>();
	
	/**
	 * If false we need to setup the session before starting to encode
	 */
	private boolean setup = false;
	
	/**
	 * Video codec used by this encode
	 */
	private MediaCodecInfoVideo codecInfo = null;
	
	
	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}
	
	/**
	 * The new monitor applies only to blocks entered after the swap; a thread already inside a
	 * block keeps holding the old object and is not excluded by threads that synchronize on the
	 * new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public int getEncoderWidth()
	{
		synchronized (lock)
		{
			return encoderWidth;
		}
	}
	
	public void setEncoderWidth(int encoderWidth)
	{
		synchronized (lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public int getEncoderHeight()
	{
		synchronized (lock)
		{
			return encoderHeight;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized (lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public double getEncoderFrameRate()
	{
		synchronized (lock)
		{
			return encoderFrameRate;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized (lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}
	
	public int getSkipFrameCount()
	{
		synchronized (lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized (lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized (lock)
		{
			return keyFramesOnly;
		}
	}

	public void setKeyFramesOnly(boolean keyFramesOnly)
	{
		synchronized (lock)
		{
			this.keyFramesOnly = keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized (lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized (lock)
		{
			this.framesSkipped = framesSkipped;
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
	
	public boolean isSetup()
	{
		synchronized (lock)
		{
			return setup;
		}
	}
	
	public void setSetup(boolean setup)
	{
		synchronized (lock)
		{
			this.setup = setup;
		}
	}
}
