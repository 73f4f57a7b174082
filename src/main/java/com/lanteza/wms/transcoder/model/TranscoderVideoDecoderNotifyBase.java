/*
 * Implements every decoder notification hook as a no-op. Subclasses override only the hooks they
 * need, called before and after a frame is decoded or scaled.
 */
package com.lanteza.wms.transcoder.model;

public class TranscoderVideoDecoderNotifyBase implements ITranscoderVideoDecoderNotify  {

	public void onBeforeDecodeFrame(TranscoderSessionVideo transcoderSessionVideo,TranscoderStreamSourceVideo transcoderStreamSourceVideo,long inFrameIndex) {
	}
	public void onAfterDecodeFrame(TranscoderSessionVideo transcoderSessionVideo,TranscoderStreamSourceVideo transcoderStreamSourceVideo,long inFrameIndex) {
	}
	public void onBeforeScaleFrame(TranscoderSessionVideo transcoderSessionVideo,TranscoderStreamSourceVideo transcoderStreamSourceVideo,long inFrameIndex) {
	}
	public void onAfterScaleFrame(TranscoderSessionVideo transcoderSessionVideo,TranscoderStreamSourceVideo transcoderStreamSourceVideo,long inFrameIndex) {
	}
}
