package com.lanteza.wms.transcoder.model;

public interface ITranscoderOverlayProvider
{
	/**
	 * Overlays are addressed by id, and clearOverlay takes the same id.
	 */
	public void addOverlay(int overlayId,TranscoderVideoOverlayFrame overlayFrame);
	public void clearOverlay(int overlayId);
}
