/*
 * Holds the decoding settings for the incoming video of one transcoder stream: pixel format, GPU
 * id, encoding parameters and a deinterlace flag. It also queues overlays and frame-grab requests
 * so that a decoding thread can drain them. Producers add to the queues under lock, and the
 * consumer polls the is...Available methods and then takes everything with the getAndClear
 * methods.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider {
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * -1 is the default and stays until setGPUID is called.
	 */
	private int gpuId = -1;
	private Map<String,String> encodingParameters = new HashMap<String,String>();

	private boolean logDecodingParameters = false;
	private Map<Integer,TranscoderVideoOverlayFrame> overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
	/**
	 * Guards both overlays and frameGrabs. The other fields are read and written without it.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
	
	public TranscoderStreamSourceVideo() {
	}
	
	public void init(TranscoderStream transcoderStream) {
		super.init(transcoderStream);
		TranscoderStreamSource streamSource = transcoderStream.getSource();
		WMSProperties streamSourceProperties = streamSource.getProperties();

		// Adds a parameter derived from the deinterlace flag only when the checked key is absent,
		// so an entry added with addEncodingParameter before init is left alone. setDeinterlace
		// must therefore be called before init to have an effect here.
		if (encodingParameters.containsKey(Base64.subSequence("", 101 + 106)) == false) {
			encodingParameters.put(FileChunk.concat(-25 - 30, ""),(deinterlace == true) ? "":"");
		}

		//Log parameters
		logDecodingParameters = streamSourceProperties.getPropertyBoolean(Base64.subSequence("", 23 * 19), logDecodingParameters);
	}
	
	public void addEncodingParameter(String k, String v) {
		encodingParameters.put(k, v);
	}
	
	/**
	 * Returns the live map, so callers can change the parameters directly.
	 */
	public Map<String,String> getEncodingParameters() {
		return encodingParameters;
	}
	
	
	public int getFourcc() {
		return fourcc;
	}
	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int getGPUID() {
		return gpuId;
	}
	public void setGPUID(int gpuId) {
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters() {
		return logDecodingParameters;
	}
	public void setLogDecodingParameters(boolean logDecodingParameters) {
		this.logDecodingParameters = logDecodingParameters;
	}
	
	// overlays for received video
	
	public void addOverlay(int overlayId,TranscoderVideoOverlayFrame overlayFrame) {
		synchronized (lock) {
			overlays.put(new Integer(overlayId), overlayFrame);
		}
	}
	/**
	 * Stores a null entry rather than removing the key, so isOverlayAvailable reports true and the
	 * next drain passes that id on with a null frame.
	 */
	public void clearOverlay(int overlayId) {
		synchronized (lock) {
			overlays.put(new Integer(overlayId), null);
		}
	}
	public boolean isOverlayAvailable() {
		boolean val = false;
		synchronized (lock) {
			val = (overlays.size() > 0);
		}
		return val;
		
	}
	/**
	 * Copies the pending entries and empties the queue in one locked step, so an overlay added
	 * concurrently lands either in this batch or in the next one.
	 */
	public Map<Integer,TranscoderVideoOverlayFrame> getAndClearPendingOverlays() {
		Map<Integer,TranscoderVideoOverlayFrame> _overlays = new HashMap<Integer,TranscoderVideoOverlayFrame>();
		synchronized (lock) {
			_overlays.putAll(overlays);
			overlays.clear();
		}
		return _overlays;
	}

	
	// frame grabs
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult,int width, int height) {
		synchronized (lock) {
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult,width, height));
		}
	}
	public boolean isFrameGrabAvailable() {
		boolean val = false;
		synchronized (lock) {
			val = (frameGrabs.size() > 0);
		}
		return val;
	}
	/**
	 * Drains the queue in the same single locked step as the overlays, so each request is returned
	 * exactly once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs() {
		List<TranscoderFrameGrabHolder> _frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock) {
			_frameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return _frameGrabs;
	}
	
	public boolean isDeinterlace() {
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace) {
		this.deinterlace = deinterlace;
	}
}
