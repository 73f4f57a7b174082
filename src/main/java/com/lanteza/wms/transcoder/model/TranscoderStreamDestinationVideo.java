/*
 * Holds the video settings of one destination and serves as the hand-off point between callers and
 * the encoder for overlays and frame grabs. Plain settings such as frame size, fit mode, display
 * and frame dimensions, profile and key frame intervals are unsynchronized fields, while crop,
 * padding, source and destination rectangles, the frame size index and both pending queues are
 * guarded by one private lock. addOverlay, clearOverlay and grabFrame queue requests that the
 * getAndClear methods drain in one locked step. Padding and destination rectangle writes also
 * raise change flags that the checkAndClear methods report once.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider {
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;  // default to maintain aspect ratio, using the height
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 and is read and written only under the lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.concat(111 + 63, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	/**
	 * Copies the maximum's starting value of 90 once at construction; later calls to
	 * setKeyFrameIntervalMaxInterval do not change it.
	 */
	private int keyFrameIntervalInterval = keyFrameIntervalMaxInterval;
	/**
	 * Starts as YV12, but init replaces it with the result of encoderToFourcc, so a setFourcc made
	 * before init is overwritten.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	/**
	 * The four rectangle arrays are null when unset; toString reads indexes 0 to 3 of any that are
	 * set, so a set array needs at least four elements.
	 */
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	/**
	 * Set by each setPadding call and cleared by checkAndClearDidPaddingChange, so a consumer sees
	 * one true for any number of writes made between two checks.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	
	private Map<String,String> encodingParameters = new HashMap<String,String>();
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlays keyed by layer; a null value is a queued request to clear that layer.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	
	private Object lock = new Object();
	/**
	 * Pending frame grab requests in arrival order, emptied by getAndClearPendingFrameGrabs.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}
	
	public Map<String,String> getEncodingParameters() {
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination) {
		super();
		this.destination = destination;
	}
	
	/**
	 * Picks the pixel format from the codec alone: VP8 gives I420 and every other codec gives
	 * YV12.
	 */
	public static int encoderToFourcc(int codec, int impl) {
		int fourcc = TranscoderStream.FOURCC_YV12;
		
		switch(codec) {
			case IVHost.CODEC_VIDEO_VP8:
				fourcc = TranscoderStream.FOURCC_I420;
				break;
		}
		
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// The current flag is the default, so it stays false unless the destination's properties
		// turn it on.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.subSequence("", 55 * 39), logEncodingParameters);

		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Joins fixed text pieces with the setting values; a pass-through codec prints fixed text,
	 * fourcc and fit mode go through TranscoderStreamUtils, and crop, padding, source and
	 * destination rectangles appear only when set.
	 */
	public String toString() {
		StringBuffer returnBuffer = new StringBuffer();
		
		returnBuffer.append(Base64.subSequence("", 107 - 53));
		returnBuffer.append(Base64.subSequence("", 9 * 39));
		returnBuffer.append(codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.subSequence("", 32 + 6) : FLVUtils.videoCodecToString(codec));
		returnBuffer.append(Base64.subSequence("", 23 * 5));
		
		returnBuffer.append(Base64.subSequence("", 3 * 3));
		returnBuffer.append(implementation);
		returnBuffer.append(FileChunk.concat(-85 + 87, ""));
		
		returnBuffer.append(Base64.subSequence("", -31 - 13));
		returnBuffer.append(TranscoderStreamUtils.fourccToString(fourcc));
		returnBuffer.append(FileChunk.concat(9 * 45, ""));
		
		returnBuffer.append(Base64.subSequence("", 321 / 69));
		returnBuffer.append(bitrate);
		returnBuffer.append(FileChunk.concat(49 + 86, ""));

		returnBuffer.append(Base64.subSequence("", 34 + 35));
		returnBuffer.append(profile);
		returnBuffer.append(FileChunk.concat(151 / 46, ""));
		
		returnBuffer.append(Base64.subSequence("", 22 + 68));
		returnBuffer.append(keyFrameIntervalFollowSource);
		returnBuffer.append(Base64.subSequence("", -43 - -37));
		
		returnBuffer.append(Base64.subSequence("", 483 / 86));
		returnBuffer.append(keyFrameIntervalMaxInterval);
		returnBuffer.append(FileChunk.concat(-38 - 1, ""));

		returnBuffer.append(FileChunk.concat(5 + 25, ""));
		returnBuffer.append(keyFrameIntervalMinInterval);
		returnBuffer.append(Base64.subSequence("", 485 / 72));

		returnBuffer.append(FileChunk.concat(40 - -17, ""));
		returnBuffer.append(TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode));
		returnBuffer.append(FileChunk.concat(5 * 59, ""));

		returnBuffer.append(Base64.subSequence("", 92 + 49));
		returnBuffer.append(frameSizeWidth);
		returnBuffer.append("");
		returnBuffer.append(frameSizeHeight);
		returnBuffer.append(FileChunk.concat(1172 / 207, ""));

		returnBuffer.append(FileChunk.concat(28 + 10, ""));
		returnBuffer.append(displayWidth);
		returnBuffer.append("");
		returnBuffer.append(displayHeight);
		returnBuffer.append(Base64.subSequence("", 1518 / 249));

		returnBuffer.append(FileChunk.concat(-31 - -62, ""));
		returnBuffer.append(frameWidth);
		returnBuffer.append("");
		returnBuffer.append(frameHeight);
		returnBuffer.append("");
		
		if(crop != null) {
			returnBuffer.append(Base64.subSequence("", 566 / 154));
			returnBuffer.append(crop[0]);
			returnBuffer.append("");
			returnBuffer.append(crop[1]);
			returnBuffer.append("");
			returnBuffer.append(crop[2]);
			returnBuffer.append("");
			returnBuffer.append(crop[3]);
			returnBuffer.append("");
		}

		if(padding != null) {
			returnBuffer.append(Base64.subSequence("", -24 + 33));
			returnBuffer.append(padding[0]);
			returnBuffer.append("");
			returnBuffer.append(padding[1]);
			returnBuffer.append("");
			returnBuffer.append(padding[2]);
			returnBuffer.append("");
			returnBuffer.append(padding[3]);
			returnBuffer.append("");
		}

		if(srcRect != null) {
			returnBuffer.append(FileChunk.concat(119 + 68, ""));
			returnBuffer.append(srcRect[0]);
			returnBuffer.append("");
			returnBuffer.append(srcRect[1]);
			returnBuffer.append("");
			returnBuffer.append(srcRect[2]);
			returnBuffer.append("");
			returnBuffer.append(srcRect[3]);
			returnBuffer.append("");
		}

		if(dstRect != null) {
			returnBuffer.append(Base64.subSequence("", 9 + 41));
			returnBuffer.append(dstRect[0]);
			returnBuffer.append("");
			returnBuffer.append(dstRect[1]);
			returnBuffer.append("");
			returnBuffer.append(dstRect[2]);
			returnBuffer.append("");
			returnBuffer.append(dstRect[3]);
			returnBuffer.append("");
		}
		
		returnBuffer.append("");
		
		return returnBuffer.toString();
	}
	
	public int getFrameSizeFitMode() {
		return frameSizeFitMode;
	}
	public void setFrameSizeFitMode(int frameSizeFitMode) {
		this.frameSizeFitMode = frameSizeFitMode;
	}
	public int getFrameSizeWidth() {
		return frameSizeWidth;
	}
	public void setFrameSizeWidth(int frameSizeWidth) {
		this.frameSizeWidth = frameSizeWidth;
	}
	public int getFrameSizeHeight() {
		return frameSizeHeight;
	}
	public void setFrameSizeHeight(int frameSizeHeight) {
		this.frameSizeHeight = frameSizeHeight;
	}
	public int getDisplayWidth() {
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight() {
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	public int getFrameWidth() {
		return frameWidth;
	}
	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}
	public int getFrameHeight() {
		return frameHeight;
	}
	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}
	public String getProfile() {
		return profile;
	}
	public void setProfile(String profile) {
		this.profile = profile;
	}
	public boolean isKeyFrameIntervalFollowSource() {
		return keyFrameIntervalFollowSource;
	}
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource) {
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}
	public int getKeyFrameIntervalMaxInterval() {
		return keyFrameIntervalMaxInterval;
	}
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval) {
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	public int getKeyFrameIntervalMinInterval() {
		return keyFrameIntervalMinInterval;
	}
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval) {
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	public int getFourcc() {
		return fourcc;
	}
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}
	public int getSkipFrameCount() {
		return skipFrameCount;
	}
	public void setSkipFrameCount(int skipFrameCount) {
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval() {
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval) {
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop() {
		synchronized(lock) {
			return crop != null;
		}
	}
	
	/**
	 * Returns the stored array itself, so writing into it changes this object's crop without
	 * taking the lock.
	 */
	public int[] getCrop() {
		synchronized(lock) {
			return crop;
		}
	}
	
	public void setCrop(int[] crop) {
		synchronized(lock) {
			this.crop = crop;
		}
	}

	/**
	 * Reads and resets the flag in one locked step, so two callers cannot both see the same
	 * change; for example, setPadding twice followed by two checks gives true, then false.
	 */
	public boolean checkAndClearDidPaddingChange() {
		synchronized(lock) {
			boolean changed = didPaddingChange;
			didPaddingChange = false;
			return changed;
		}
	}
	
	public boolean isPadding() {
		synchronized(lock) {
			return padding != null;
		}
	}
	
	public int[] getPadding() {
		synchronized(lock) {
			return padding;
		}
	}
	
	/**
	 * Stores the array and marks a change on every call, even when the value is unchanged or null.
	 */
	public void setPadding(int[] padding) {
		synchronized(lock) {
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}

	public boolean isSrcRect() {
		synchronized(lock) {
			return srcRect != null;
		}
	}
	
	public int[] getSrcRect() {
		synchronized(lock) {
			return srcRect;
		}
	}
	
	public void setSrcRect(int[] srcRect) {
		synchronized(lock) {
			this.srcRect = srcRect;
		}
	}

	public boolean isDstRect() {
		synchronized(lock) {
			return dstRect != null;
		}
	}
	
	public int[] getDstRect() {
		synchronized(lock) {
			return dstRect;
		}
	}
	
	/**
	 * Like setPadding, any call marks a change, including one that clears the rectangle with null.
	 */
	public void setDstRect(int[] dstRect) {
		synchronized(lock) {
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}
	}
	
	public boolean checkAndClearDidDstRectChange() {
		synchronized(lock) {
			boolean changed = didDstRectChange;
			didDstRectChange = false;
			return changed;
		}
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	@Override
	public void addOverlay(int layer, TranscoderVideoOverlayFrame overlay) {
		synchronized(lock) {
			// Adding to the same layer again before a drain replaces the earlier overlay, so only
			// the latest per layer reaches the consumer.
			overlays.put(new Integer(layer), overlay);
		}
	}

	/**
	 * Stores null rather than removing the key, so the layer stays pending, isOverlayAvailable
	 * turns true, and the drained map carries null for that layer.
	 */
	@Override
	public void clearOverlay(int layer) {
		synchronized(lock) {
			overlays.put(new Integer(layer), null);
		}
	}

	/**
	 * True while any layer, including a clear request, is queued; false again after a drain.
	 */
	public boolean isOverlayAvailable() {
		synchronized(lock) {
			return overlays.size() > 0;
		}
	}
	
	/**
	 * Copies then clears under the same lock, so an overlay added by another thread lands in this
	 * batch or the next and is not dropped; an empty queue yields an empty map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer, TranscoderVideoOverlayFrame> returnMap = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock) {
			returnMap.putAll(overlays);
			overlays.clear();
		}
		
		return returnMap;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult) {
		synchronized(lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}

	/**
	 * Records the requested output size together with the callback; the one-argument form passes
	 * no size.
	 */
	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width,
			int height) {
		synchronized(lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(grabResult, width, height));
		}		
	}
	
	public boolean isFrameGrabAvailable() {
		synchronized(lock) {
			return frameGrabs.size() > 0;
		}		
	}
	
	/**
	 * Drains the queue in one locked step and returns requests in the order grabFrame received
	 * them.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {
		List<TranscoderFrameGrabHolder> returnFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock) {
			returnFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return returnFrameGrabs;
	}

	/**
	 * Reading under the lock makes a value written by another thread visible here and keeps the
	 * long from being read half-updated.
	 */
	public long getFrameSizeIndex() {
		synchronized(lock) {
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex) {
		synchronized(lock) {
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
