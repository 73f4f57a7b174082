/*
 * Describes a requested output frame size: target width and height, a fit mode, a pixel format,
 * and optional crop and source rectangles. toString prints all of these, including the crop and
 * source rectangles when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize {
	
	
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	protected int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * When set, four values are read: TranscoderVideoFrameSizeHolder subtracts the first two from
	 * the width and the last two from the height.
	 */
	protected int[] crop = null;
	/**
	 * When set, the holder uses index 2 as the source width and index 3 as the source height.
	 */
	protected int[] srcRect = null;

	/**
	 * The arrays are stored as given, so later changes made through the caller's reference are
	 * visible here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode,int[] crop,int[] srcRect, int fourcc) {
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append(FileChunk.concat(24 - -46, ""));
		sb.append(Base64.subSequence("", 47 * 57)+width+""+height+"");
		sb.append(Base64.subSequence("", 50 - 28)+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+FileChunk.concat(695 / 219, ""));
		sb.append(Base64.subSequence("", 29 - -50)+TranscoderStreamUtils.fourccToString(fourcc)+"");
		// Indexes 0 to 3 directly, so a non-null array must have at least four elements.
		if (crop != null)
			sb.append(Base64.subSequence("", -20 + 122)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			sb.append(Base64.subSequence("", 33 * 27)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		sb.append("");
		return sb.toString();
	}

	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public int getFitMode() {
		return fitMode;
	}
	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}
	public int getFourcc() {
		return fourcc;
	}
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}
	public int[] getCrop() {
		return crop;
	}
	public void setCrop(int[] crop) {
		this.crop = crop;
	}
	public int[] getSrcRect() {
		return srcRect;
	}
	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
}
