/*
 * Pairs a requested frame size with the output size actually used for a given frame.
 * calculateActualSize derives that size from the source dimensions, the crop or source rectangle,
 * and the fit mode, then rounds it up to even numbers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder {
	
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Remains -1 until setFrameIndex is called. It is used only in toString and in the debug log.
	 */
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	
	/**
	 * Both actual dimensions start at the configured size. Fit modes that change only one of them
	 * keep the other at this value.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize) {
		this.frameSize = frameSize;
		actualWidth = frameSize.width;
		actualHeight = frameSize.height;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.concat(9 * 37, ""));
		sb.append(Base64.subSequence("", 484 / 142)+frameIndex+FileChunk.concat(275 / 48, ""));
		sb.append(Base64.subSequence("", 47 * 51)+(((frameSize == null)?FileChunk.concat(762 / 181, ""):(frameSize.width+""+frameSize.height)))+FileChunk.concat(51 * 53, ""));
		sb.append(Base64.subSequence("", 38 - -37)+actualWidth+""+actualHeight+FileChunk.concat(11 + 12, ""));
		sb.append(Base64.subSequence("", 70 + 47)+(((frameSize == null)?FileChunk.concat(15 - 10, ""):TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode)))+Base64.subSequence("", 755 / 193));
		sb.append(Base64.subSequence("", 86 + 67)+TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}
	
	/**
	 * Works out the effective source size first, then applies the fit mode. Crop takes priority
	 * over srcRect, and either result is clamped to at least 1 so the aspect division below cannot
	 * divide by zero. For example, 1920x1080 with crop {0,0,60,60} gives 1920x960.
	 */
	public void calculateActualSize(long nativeWidth, long nativeHeight) {
		int crop[] = frameSize.getCrop();
		
		int srcRect[] = frameSize.getSrcRect();
		if (crop != null) {
			nativeWidth = (nativeWidth-crop[0]-crop[1]);
			nativeHeight = (nativeHeight-crop[2]-crop[3]);
			if (nativeWidth <= 0)
				nativeWidth = 1;
			if (nativeHeight <= 0)
				nativeHeight = 1;
		}
		else if (srcRect != null) {
			nativeWidth = srcRect[2];
			nativeHeight = srcRect[3];
			if (nativeWidth <= 0)
				nativeWidth = 1;
			if (nativeHeight <= 0)
				nativeHeight = 1;
		}

		// Fit modes other than 2, 3 and 6 leave the actual size at the configured size.
		switch(frameSize.fitMode) {
			case 2:
				// keep the configured width, derive height from the source aspect ratio
				actualHeight = (frameSize.width*nativeHeight)/nativeWidth;
				break;
			case 3:
				// keep the configured height, derive width from the source aspect ratio
				actualWidth = (frameSize.height*nativeWidth)/nativeHeight;
				break;
			case 6:
				actualWidth = nativeWidth;
				actualHeight = nativeHeight;
				break;
		}
		
		// always round these up to even values
		final int ROUND_FACTOR = 2;
		// An odd value goes up to the next even number, for example 641 becomes 642, while 640
		// stays the same.
		actualWidth = (actualWidth/ROUND_FACTOR)*ROUND_FACTOR+((actualWidth%ROUND_FACTOR)>0?ROUND_FACTOR:0);
		actualHeight = (actualHeight/ROUND_FACTOR)*ROUND_FACTOR+((actualHeight%ROUND_FACTOR)>0?ROUND_FACTOR:0);
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.subSequence("", 1295 / 217)+frameIndex+Base64.subSequence("", 76 + 16)+nativeWidth+""+nativeHeight+FileChunk.concat(-36 + 97, "")+actualWidth+""+actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize() {
		return frameSize;
	}
	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize) {
		this.frameSize = frameSize;
	}
	public long getFrameIndex() {
		return frameIndex;
	}
	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}
	public long getActualWidth() {
		return actualWidth;
	}
	public void setActualWidth(long nativeWidth) {
		this.actualWidth = nativeWidth;
	}
	public long getActualHeight() {
		return actualHeight;
	}
	public void setActualHeight(long nativeHeight) {
		this.actualHeight = nativeHeight;
	}
}
