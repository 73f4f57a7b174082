/*
 * Data track settings that only record their owning destination; toString returns fixed text from
 * a helper.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase {
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination) {
		super();
		this.destination = destination;
	}
	
	public String toString() {
		return FileChunk.concat(33 * 29, "");
	}
}
