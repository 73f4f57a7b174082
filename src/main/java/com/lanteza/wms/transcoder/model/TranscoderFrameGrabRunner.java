package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.awt.image.BufferedImage;

/**
 * Hands a grabbed frame, as an image, to the one who asked for it.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder frameGrabHolder;
	private TranscoderNativeVideoFrame videoFrame;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder frameGrabHolder, TranscoderNativeVideoFrame videoFrame)
	{
		this.frameGrabHolder = frameGrabHolder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			BufferedImage image = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
			// No callback is made when the frame doesn't convert or no result was given. Failures
			// in the conversion or in the callback are logged, not thrown.
			if (image != null && frameGrabHolder.grabResult != null)
				frameGrabHolder.grabResult.onGrabFrame(image);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
